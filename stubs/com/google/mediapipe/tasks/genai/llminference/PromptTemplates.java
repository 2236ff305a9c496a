// Stand-in for MediaPipe GenAI (com.google.mediapipe:tasks-genai): only the type that the first
// commit's session options refer to.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class PromptTemplates {}
