/*
 * Turns PlantUML source text into the compact string a PlantUML server accepts in its URL, by
 * deflating the text and then swapping each base64 character for PlantUML's own.
 */
package tech.belsavel.yapgp

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.DeflaterOutputStream

class PlantUmlEncoder {
  /**
   * The UTF-8 text is compressed in zlib format, then written like base64 without padding but
   * with PlantUML's alphabet, as a server reads it behind "~1".
   */
  fun encode(text: String): String {
    val compressed = ByteArrayOutputStream()
    // use closes the stream, which finishes the deflate data; reading compressed before the close
    // would miss the tail.
    DeflaterOutputStream(compressed).use { it.write(text.toByteArray(Charsets.UTF_8)) }
    return Base64.getEncoder().withoutPadding().encodeToString(compressed.toByteArray())
      .map { PLANTUML_ALPHABET[BASE64_ALPHABET.indexOf(it)] }.joinToString("")
  }

  private companion object {
    const val BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    const val PLANTUML_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_"
  }
}
