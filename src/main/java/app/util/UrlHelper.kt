package app.util

import android.net.Uri
import java.util.regex.Matcher
import java.util.regex.Pattern

object UrlHelper {
    /** 포털(portal.example)과 그 하위 호스트인지 확인합니다. */
    fun isPortalHost(host: String?): Boolean = host == "portal.example" || host?.endsWith(".portal.example") == true

    /**
     * 주어진 URL과 Content-Disposition 값을 분석해서 다운로드할 파일명을 얻습니다. <br></br>
     * 파일명을 확인할 수 없을 경우 "downloadfile"을 반환합니다.
     */
    fun resolveFileName(url: String, contentDisposition: String?): String {
        var fileName: String? = null

        // A name from the header takes priority over the URL; only its last path segment is kept.
        if (contentDisposition != null) {
            // Try to get file name from Content-Disposition: filename="fname.ext"
            fileName = parseContentDisposition(contentDisposition)

            if (fileName != null) {
                // With no slash, lastIndexOf gives -1, index becomes 0 and the name stays
                // unchanged.
                val index = fileName.lastIndexOf('/') + 1
                if (index > 0) {
                    fileName = fileName.substring(index)
                }
            }
        }
        if (fileName == null) {
            var decodedUrl = Uri.decode(url)
            if (decodedUrl != null) {
                // The URL is decoded first, so an encoded '?' also cuts the query; a '?' at
                // position 0 is kept.
                var index = decodedUrl.indexOf('?')
                if (index > 0) {
                    decodedUrl = decodedUrl.substring(0, index)
                }
                // A URL ending in '/' or with no slash gives no name, so the default is returned.
                if (!decodedUrl.endsWith("/")) {
                    index = decodedUrl.lastIndexOf('/') + 1
                    if (index > 0) {
                        // Use everything past the last slash as file name
                        fileName = decodedUrl.substring(index)
                    }
                }
            }
        }
        return fileName ?: "downloadfile"
    }

    /**
     * Parse the Content-Disposition HTTP Header.
     * This header provides a filename for content that is going to be
     * downloaded to the file system.
     */
    fun parseContentDisposition(contentDisposition: String?): String? {
        try {
            val m: Matcher = filenamePattern.matcher(contentDisposition)
            if (m.find()) {
                // Only the first match counts; group 2 is the value without surrounding quotes.
                return m.group(2)
            }
        } catch (ex: IllegalStateException) {
            // This function is defined as returning null when it can't parse the header
        }
        return null
    }

    // Regex used to parse content-disposition headers
    private val filenamePattern: Pattern = Pattern.compile(
        "filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*",
        Pattern.CASE_INSENSITIVE
    )
}
