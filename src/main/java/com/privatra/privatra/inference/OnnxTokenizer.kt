/*
 * Converts text to vocabulary ids and back using a tokenizer.json vocabulary with byte-level
 * characters. The constructor merges the model vocabulary with added tokens, builds the reverse
 * map, and resolves the end-of-sequence id in order from tokenizer_config.json, from added-token
 * names, from common token names, and finally 2. encode takes greedy longest matches over text
 * whose spaces become Ġ and falls back to byte tokens. decode maps ids back through the same byte
 * table and turns the bytes into UTF-8.
 */
package com.privatra.privatra.inference

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * Throws if tokenizer.json cannot be read; malformed JSON also throws from Gson.
 */
class OnnxTokenizer @Throws(IOException::class) constructor(tokenizerFile: File) {

    private val vocab: Map<String, Int>
    private val reverseVocab: Map<Int, String>
    private val eosId: Int

    init {
        val jsonText = tokenizerFile.readText()
        val root = Gson().fromJson<Map<String, Any>>(jsonText, object : TypeToken<Map<String, Any>>() {}.type)
        
        val modelNode = root["model"] as? Map<*, *>
        // Entries without a string key or a numeric value are dropped.
        val vocabRaw = (modelNode?.get("vocab") as? Map<*, *>)?.mapNotNull { (k, v) ->
            if (k is String && v is Number) k to v.toInt() else null
        }?.toMap() ?: emptyMap()
        
        val addedTokensRaw = root["added_tokens"] as? List<*>
        val addedTokens = addedTokensRaw?.filterIsInstance<Map<*, *>>()?.mapNotNull { tok ->
            val c = tok["content"] as? String
            val i = (tok["id"] as? Number)?.toInt()
            if (c != null && i != null) c to i else null
        }?.toMap() ?: emptyMap()
        
        // When a key is in both maps, the added token's id wins.
        vocab = vocabRaw + addedTokens
        // If two strings share an id, the later entry wins.
        reverseVocab = vocab.entries.associate { it.value to it.key }
        
        val configPath = File(tokenizerFile.parentFile, "tokenizer_config.json")
        var eosIdLocal: Int? = null
        
        // Any error here is only logged, and the fallbacks below take over.
        try {
            if (configPath.exists()) {
                val configText = configPath.readText()
                val config = Gson().fromJson<Map<String, Any>>(configText, object : TypeToken<Map<String, Any>>() {}.type)
                val eosTokenInfo = config["eos_token"]
                // A plain string is looked up in vocab; for an object, a numeric id comes before
                // its content.
                eosIdLocal = when (eosTokenInfo) {
                    is String -> vocab[eosTokenInfo]
                    is Map<*, *> -> (eosTokenInfo["id"] as? Number)?.toInt() ?: (eosTokenInfo["content"] as? String)?.let { vocab[it] }
                    else -> null
                }
            }
        } catch (e: Exception) {
            Log.w("OnnxTokenizer", "Failed to load tokenizer_config.json: ${e.message}")
        }
        
        if (eosIdLocal == null) {
            // Case-sensitive, and the first match wins, so any added token containing "eos" or
            // "end" qualifies.
            val eosNode = addedTokensRaw?.filterIsInstance<Map<*, *>>()?.find { tok ->
                val k = tok["content"] as? String ?: ""
                k == "<|im_end|>" || k == "</s>" || k.contains("eos") || k.contains("end")
            }
            eosIdLocal = (eosNode?.get("id") as? Number)?.toInt()
        }

        // The first of these names found in vocab is used; 2 applies only when none is present.
        eosId = eosIdLocal ?: listOf("<|im_end|>", "</s>", "<|endoftext|>", "[EOS]", "eos").firstNotNullOfOrNull { vocab[it] } ?: 2
        Log.i("OnnxTokenizer", "Resolved EOS token ID: $eosId")
    }

    /**
     * For example, "a b" becomes "aĠb" and is split into the longest vocabulary prefixes left to
     * right.
     */
    fun encode(text: String): List<Long> {
        var remaining = text.replace(" ", "Ġ")
        val result = mutableListOf<Long>()

        while (remaining.isNotEmpty()) {
            var bestId: Int? = null
            var bestLen = 0

            // Counts down from at most 60 characters, so the first hit is the longest match and
            // longer tokens are never matched.
            for (len in minOf(remaining.length, 60) downTo 1) {
                val substr = remaining.substring(0, len)
                val id = vocab[substr]
                if (id != null) {
                    bestId = id
                    bestLen = len
                    break
                }
            }

            if (bestId != null) {
                result.add(bestId.toLong())
                remaining = remaining.substring(bestLen)
            } else {
                // Falls back to the char's UTF-8 bytes, each as a byte token named in hex or as its
                // byte-level char, e.g. 'é' (C3 A9) becomes "<0xC3>" "<0xA9>" or "Ã" "©", and a
                // newline "<0x0A>" or "Ċ". A byte with neither token is dropped.
                val char = remaining.substring(0, Character.charCount(remaining.codePointAt(0)))
                for (byte in char.toByteArray()) {
                    // Masking with 0xFF turns a negative byte into 0..255, so 0xC3 becomes "C3"
                    // and 10 becomes "0A".
                    val hexChar = (byte.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0')
                    val byteToken = "<0x$hexChar>"
                    val fallbackId = vocab[byteToken] ?: byteToChar[byte]?.let { vocab[it.toString()] }

                    if (fallbackId != null) {
                        result.add(fallbackId.toLong())
                    }
                }

                // Skips the whole code point, so a surrogate pair is never split.
                remaining = remaining.substring(char.length)
            }
        }

        return result
    }

    @Throws(IOException::class)
    fun decode(tokenIds: List<Int>): String {
        val resultBytes = java.io.ByteArrayOutputStream()
        
        for (id in tokenIds) {
            val text = reverseVocab[id] ?: continue
            if (text.startsWith("<|") && text.endsWith("|>")) continue
            
            // Map back from hf byte mapping if necessary
            for (char in text) {
                // Characters from the byte table write one raw byte, so "Ġ" becomes 0x20, a space.
                val byteVal = charToByte[char]
                if (byteVal != null) {
                    resultBytes.write(byteVal.toInt())
                } else {
                    // Fallback to standard string UTF-8 mapping if not in the byte mapping
                    resultBytes.write(char.toString().toByteArray())
                }
            }
        }
        
        // Invalid bytes are dropped, so an unfinished multi-byte character at the end gives
        // shorter text instead of a replacement character; U+FFFD and NUL are removed as well.
        return try {
            Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.IGNORE)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.IGNORE)
                .decode(java.nio.ByteBuffer.wrap(resultBytes.toByteArray())).toString()
                .replace("\uFFFD", "")
                .replace("\u0000", "")
        } catch(e: Exception) {
            resultBytes.toString("UTF-8").replace("\uFFFD", "")
        }
    }

    /**
     * Exposed as Long to compare with the Long ids used by generation.
     */
    val eosTokenId: Long
        get() = (eosId).toLong()

    // Inverse of the byte-level BPE byte-to-unicode table
    private val charToByte: Map<Char, Byte> by lazy {
        // Printable bytes map to themselves; the other bytes get 256 + n in ascending order, e.g.
        // 0 becomes char 256 and space (32) becomes 288, "Ġ".
        val bs = ((33..126) + (161..172) + (174..255)).toMutableList()
        val cs = bs.toMutableList()
        var n = 0
        for (b in 0..255) {
            if (b !in bs) {
                bs.add(b)
                cs.add(256 + n)
                n += 1
            }
        }
        (cs.zip(bs) { c, b -> c.toChar() to b.toByte() }).toMap()
    }

    /**
     * Inverse of charToByte; both maps cover all 256 bytes one-to-one.
     */
    private val byteToChar: Map<Byte, Char> by lazy { charToByte.entries.associate { it.value to it.key } }

}
