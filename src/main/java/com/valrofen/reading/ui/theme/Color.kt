/*
 * Gives two of the Theme.kt colors capitalised aliases, so either spelling refers to the same
 * value.
 */
package com.valrofen.reading.ui.theme

// The capitalised names stand in their own file: beside purple and yellow they would share JVM
// getter names.
val Purple = purple
val Yellow = yellow
