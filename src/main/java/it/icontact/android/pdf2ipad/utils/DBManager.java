/*
 * Opens a per-content SQLite database read-only and searches its search table. The constructor
 * builds the path from the applications path, the content id and a file name from string
 * resources, and creates the folder. When the app is a monografia, it first copies the bundled
 * database from assets/<contentId>/ to that path, then opens the file. openDB reopens the file
 * after closeDB, and the two query methods return cursors over matching rows.
 */
package it.icontact.android.pdf2ipad.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.icontact.android.pdf2ipad.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DBManager {

    private static final String TAG = "DBManager";
    private P2IProp props = P2IProp.getInstance();

    private SQLiteDatabase db;
    private String dbName;

    public DBManager(Context mContext, String mContentId) {
        String dbPath = props.getApplicationsPath() + "/" + mContentId + "/";
        String dbName = mContext.getResources().getString(R.string.sql_name);
        new File(dbPath).mkdirs();
        this.dbName = dbPath + dbName;
        Log.d(TAG, "### Try to create connection and open DB " + this.dbName);

        // The copy runs every time a DBManager is constructed, and FileOutputStream truncates the
        // target, so an existing file at that path is replaced.
        if (props.isMonografia()) {

            AssetManager assetManager = mContext.getAssets();

            try (InputStream in = assetManager.open(mContentId + "/" + dbName);
                 OutputStream out = new FileOutputStream(this.dbName)) {

                // Transfer bytes from in to out
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);

                }

                // write the output file
                out.flush();
            } catch (Exception e) {
                // A failed copy is only logged; opening below then throws if no database file
                // exists, since read-only mode does not create one.
                Log.e(TAG, e.getMessage());
            }
        }

        db = SQLiteDatabase.openDatabase(this.dbName, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS
                        | SQLiteDatabase.OPEN_READONLY);
    }

    public void openDB() {
        // db is set whenever the constructor returns, so this only reopens an instance that was
        // closed.
        if (db != null && !db.isOpen()) {
            Log.d(TAG, "### Try to re-open DB " + dbName);
            db = SQLiteDatabase.openDatabase(this.dbName, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS
                            | SQLiteDatabase.OPEN_READONLY);
        }
    }

    public void closeDB() {
        db.close();
    }

    public Cursor getPagesMatch(String searchString) {
        return db.rawQuery("select * from search where content match ?",
                new String[]{"%" + searchString + "%"});
    }

    public Cursor getPagesLike(String searchString) {
        // The added % wildcards let LIKE find the term anywhere in content; a % or _ inside
        // searchString also acts as a wildcard.
        return db.rawQuery("select * from search where content like ?",
                new String[]{"%" + searchString + "%"});
    }
}
