package com.privatra.privatra.viewmodels

import android.content.Context
import android.net.Uri
import com.privatra.privatra.data.MessageEntity
import com.privatra.privatra.utils.FileUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * The Ref.ObjectRef holders are shared, so values written through them are visible to whoever
 * created this lambda.
 */
internal class SendMessageCoroutine(
    val viewModel: ChatViewModel,
    val currentUserMessage: MessageEntity,
    val modelAudioData: Ref.ObjectRef<ByteArray?>,
    val chatId: String,
    val history: String,
    val processedAttachmentUri: Ref.ObjectRef<Uri>,
    val attachmentFileInfo: Ref.ObjectRef<FileUtils.FileInfo>,
    val context: Context,
    val placeholderId: String,
    val messageText: String,
    val attachmentUri: Uri?,
    val audioData: ByteArray?,
    completion: Continuation<SendMessageCoroutine?>?
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val cont =
            SendMessageCoroutine(
                viewModel,
                currentUserMessage,
                modelAudioData,
                chatId,
                history,
                processedAttachmentUri,
                attachmentFileInfo,
                context,
                placeholderId,
                messageText,
                attachmentUri,
                audioData,
                completion as Continuation<SendMessageCoroutine>
            )
        return cont as Continuation<Unit>
    }

    public override operator fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Unit>
    ): Any? {
        // Runs a fresh copy from create, so this instance's own state is not reused.
        return (create(scope, continuation) as SendMessageCoroutine).invokeSuspend(Unit)
    }

    companion object {
        // Jaccard similarity of the two texts' sets of lower-cased words
        private fun wordJaccardLocal(first: String, second: String): Double {
            // Splitting on non-word runs leaves an empty token when the text starts with
            // punctuation, and the blank filter drops it. Locale.ROOT keeps lowercasing the same
            // on every device locale.
            val tokensA =
                Regex("\\W+")
                    .split(first.lowercase(Locale.ROOT))
                    .filter { it.isNotBlank() }
                    .toSet()
            val tokensB =
                Regex("\\W+")
                    .split(second.lowercase(Locale.ROOT))
                    .filter { it.isNotBlank() }
                    .toSet()
            // Either text having no words gives 0.0, so two empty texts score 0.0, not 1.0.
            if (tokensA.isEmpty() || tokensB.isEmpty()) return 0.0
            val inter = tokensA.intersect(tokensB).size.toDouble()
            // For "the cat" and "the dog": intersection {the} is 1 and union {the, cat, dog} is 3,
            // giving about 0.333.
            val union = tokensA.union(tokensB).size.toDouble()
            return if (union == 0.0) 0.0 else inter / union
        }

        private fun toPromptLine(message: MessageEntity): CharSequence {
            // A user message "hi" becomes "user: hi".
            val role = if (message.isFromUser) "user: " else "assistant: "
            return role + message.content
        }
    }
}
