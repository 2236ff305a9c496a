/*
 * Lists seventeen programming languages plus a WEB entry as fixed enum constants.
 */
package com.privatra.privatra.viewmodels

enum class ProgrammingLanguage {
    WEB,
    PYTHON,
    JAVASCRIPT,
    TYPESCRIPT,
    C,
    CPP,
    CSHARP,
    DART,
    GO,
    LUA,
    PHP,
    RUBY,
    RUST,
    SHELL,
    SQL,
    SWIFT,
    JAVA,
    KOTLIN
}
