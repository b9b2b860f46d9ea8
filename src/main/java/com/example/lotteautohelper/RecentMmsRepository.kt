/*
 * Reads the device's sent MMS messages through the Telephony content provider and pulls a waybill
 * number out of their text. queryRecentSentMms lists sent messages newest first. For each one,
 * readMmsText collects the text/plain parts, using readTextFromPart for parts stored as data and
 * the inline TEXT column otherwise. findLatestWaybill runs extractWaybill over those bodies in
 * order and returns the first match. Each read catches exceptions, so a missing permission or an
 * unreadable part yields empty text or an empty list rather than an error.
 */
package com.example.lotteautohelper

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import java.io.BufferedReader
import java.io.InputStreamReader

object RecentMmsRepository {
    data class SentMms(
        val id: String,
        val body: String,
        val dateMillis: Long
    )

    /**
     * Rows come back sorted by date in descending order, and the loop stops once limit items are
     * collected, so the result holds at most the limit newest sent messages. A limit of 0 or less,
     * a null cursor or any exception gives an empty list.
     */
    fun queryRecentSentMms(context: Context, limit: Int = 10): List<SentMms> {
        return try {
            val projection = arrayOf(Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX)
            val selection = "${Telephony.Mms.MESSAGE_BOX}=?"
            val selectionArgs = arrayOf(Telephony.Mms.MESSAGE_BOX_SENT.toString())
            val sort = "${Telephony.Mms.DATE} DESC"

            context.contentResolver.query(
                Telephony.Mms.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sort
            )?.use { cursor ->
                val result = mutableListOf<SentMms>()
                while (cursor.moveToNext() && result.size < limit) {
                    val id = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Mms._ID))
                    val dateSec = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms.DATE))
                    val body = readMmsText(context, id)
                    // The provider stores DATE in seconds, so it is scaled to milliseconds:
                    // 1,700,000,000 becomes 1,700,000,000,000.
                    result += SentMms(id = id, body = body, dateMillis = dateSec * 1000L)
                }
                result
            } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Because the list is newest first, the result comes from the most recent scanned message
     * whose body matches. It is null when none of the first limit messages contains a waybill.
     */
    fun findLatestWaybill(context: Context, limit: Int = 10): String? {
        val mms = queryRecentSentMms(context, limit)
        for (item in mms) {
            val waybill = extractWaybill(item.body)
            if (waybill != null) return waybill
        }
        return null
    }

    fun extractWaybill(body: String): String? {
        // Group 1 captures 10 to 20 digits or hyphens. The keyword may be followed by optional
        // whitespace, an optional ASCII or full-width colon, then more optional whitespace.
        val regex = Regex("운송장\\s*번호\\s*[:：]?\\s*([-\\d]{10,20})")
        val raw = regex.find(body)?.groupValues?.getOrNull(1)
        // Hyphens are stripped, so a capture of "1234-5678-9012" returns "123456789012". A capture
        // made only of hyphens ends up blank and returns null.
        return raw?.replace("-", "")?.replace("\\s".toRegex(), "")?.trim()?.takeIf { it.isNotBlank() }
    }

    private fun readMmsText(context: Context, mmsId: String): String {
        val sb = StringBuilder()
        try {
            val partUri = Uri.parse("content://mms/$mmsId/part")
            val projection = arrayOf(
                Telephony.Mms.Part._ID,
                Telephony.Mms.Part.CONTENT_TYPE,
                Telephony.Mms.Part._DATA,
                Telephony.Mms.Part.TEXT
            )

            context.contentResolver.query(partUri, projection, null, null, null)?.use { partCursor ->
                while (partCursor.moveToNext()) {
                    val partId = partCursor.getString(partCursor.getColumnIndexOrThrow(Telephony.Mms.Part._ID))
                    val contentType = partCursor.getString(partCursor.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_TYPE)).orEmpty()
                    val data = partCursor.getString(partCursor.getColumnIndexOrThrow(Telephony.Mms.Part._DATA))
                    val inlineText = partCursor.getString(partCursor.getColumnIndexOrThrow(Telephony.Mms.Part.TEXT))

                    // Only text/plain parts contribute. A part with a non-null _DATA is read
                    // through its own part URI, and otherwise the non-blank inline TEXT is used.
                    // Texts are joined with newlines, and the final trim drops the trailing one.
                    if (contentType == "text/plain") {
                        if (data != null) {
                            val partText = readTextFromPart(context, partId)
                            if (partText.isNotBlank()) {
                                sb.append(partText).append('\n')
                            }
                        } else if (!inlineText.isNullOrBlank()) {
                            sb.append(inlineText).append('\n')
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // best-effort read
        }
        return sb.toString().trim()
    }

    /**
     * Returns an empty string when the stream cannot be opened or when any read fails.
     */
    private fun readTextFromPart(context: Context, partId: String): String {
        val partUri = Uri.parse("content://mms/part/$partId")
        return try {
            context.contentResolver.openInputStream(partUri)?.use { input ->
                BufferedReader(InputStreamReader(input)).use { br ->
                    // Lines are joined without separators.
                    val text = StringBuilder()
                    var next = br.readLine()
                    while (next != null) {
                        text.append(next)
                        next = br.readLine()
                    }
                    text.toString()
                }
            } ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
