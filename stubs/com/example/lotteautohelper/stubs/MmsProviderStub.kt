package com.example.lotteautohelper.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the phone's MMS store, which has no provider under Robolectric. The tests and the
 * start register it for authority "mms". It keeps pdu rows (_id, date in seconds, msg_box) and part
 * rows (mid, ct, text or _data) in SQLite and answers what RecentMmsRepository asks:
 * content://mms, content://mms/<id>/part and the stream of content://mms/part/<id>.
 */
class MmsProviderStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, msg_box INTEGER)")
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, _data TEXT)")
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val messageId = partsOf(uri)
            ?: return db.query("pdu", projection, selection, selectionArgs, null, null, sortOrder)
        return db.query("part", projection, "mid=?", arrayOf(messageId), null, null, sortOrder)
    }

    /** content://mms takes a pdu row; content://mms/<id>/part takes a part of message <id>. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val messageId = partsOf(uri)
        if (messageId == null) {
            return Uri.parse("content://mms/${db.insertOrThrow("pdu", null, row)}")
        }
        row.put("mid", messageId)
        return Uri.parse("content://mms/part/${db.insertOrThrow("part", null, row)}")
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        db.query("part", arrayOf("_data"), "_id=?", arrayOf(uri.lastPathSegment), null, null, null).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) throw FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /** The message id of content://mms/<id>/part, or null for any other address. */
    private fun partsOf(uri: Uri): String? {
        val segments = uri.pathSegments
        return if (segments.size == 2 && segments[1] == "part") segments[0] else null
    }
}
