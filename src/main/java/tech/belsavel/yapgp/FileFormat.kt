/*
 * Supported output formats; fileSuffix gives for example ".svg" for SVG.
 */
package tech.belsavel.yapgp

enum class FileFormat {
  SVG,
  PNG,
  TXT,
  ;

  fun fileSuffix(): String = ".${name.lowercase()}"
}
