/*
 * Builds static in-memory lists of device images from the external image store, newest first,
 * grouped by folder. loadData clears and refills both lists: each png or jpg path is split into
 * name and folder, and each folder is created when its first, newest image is met and counted for
 * every later one. A folder's id is the cursor position of that first image, and files carry it in
 * m_nDirId, which getFilesInDir filters on while filling thumbnail paths. The lists are shared
 * unsynchronized state, so loadData must run before the lookups.
 */
package com.lannorio.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class LocalGalleryHelper {
    static public class LocalImageFolder {

        /**
         * Cursor position of the folder's first image, used as its id; -1 until assigned.
         */
        public int m_nId = -1;
        /**
         * Directory prefix including the trailing slash, compared exactly by getPrintDirId.
         */
        public String m_strFullPath;
        public String m_strName;
        /**
         * Path of the newest image in the folder, since rows arrive newest first.
         */
        public String m_strImagePath;
        public int m_nFileCnt = 0;

        public LocalImageFolder() {
        }
    }

    static public class LocalImageFile {

        public String m_strFullPath;
        /**
         * Filled only by getFilesInDir, so it stays null for files never listed through it.
         */
        public String m_strThumbPath;

        public String m_strFolderName;
        public String m_strName;
        /**
         * Id of the owning folder, matching LocalImageFolder.m_nId; -1 until loadData assigns it.
         */
        public int m_nDirId = -1;
        /**
         * Image row _ID, passed to the thumbnail query in getThumbPath.
         */
        public int m_nThumbnailId = 0;

        public LocalImageFile() {
        }

        /**
         * Splits on '/', so "/sdcard/DCIM/a.jpg" gives name "a.jpg" and folder "DCIM"; a path with
         * no slash returns false, yet m_strFullPath is still set.
         */
        public boolean setImagePathInfo(String inStrImagePath) {
            try {
                m_strFullPath = inStrImagePath;
                String [] nameList = m_strFullPath.split("\\/");
                if (nameList.length < 2) {
                    return false;
                }

                String strName = nameList[nameList.length - 1];
                m_strName = strName;
                m_strFolderName = nameList[nameList.length - 2];
            }  catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    static public List<LocalImageFolder> stLocalImageFolders = new ArrayList<>();
    static public List<LocalImageFile> stLocalImageFiles = new ArrayList<>();

    static public void loadData(Activity resolver) {

        stLocalImageFiles.clear();
        stLocalImageFolders.clear();

        final String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
        final String orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";

        final Cursor cursor = resolver.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);
        
        int idx_ID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int idx_FULL_PATH = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int cnt= cursor.getCount();
        
        for (int i = 0; i < cnt; i++) {
        	if (cursor.moveToPosition(i) == false) {
                continue;
            }
            LocalImageFile sourceInfo = new LocalImageFile();
            sourceInfo.m_nThumbnailId = cursor.getInt(idx_ID);

            String strPath = cursor.getString(idx_FULL_PATH);

            // Examine if the file is supported. By default we only support .png .jpeg images
            int idxLastDot = strPath.lastIndexOf(".");
            // With no dot, lastIndexOf gives -1 and the whole path is compared, which fails the
            // extension check.
            String strExtName = strPath.substring(idxLastDot + 1);

            if ( !( strExtName.equalsIgnoreCase("png") ||
                    strExtName.equalsIgnoreCase("jpg") ||
                    strExtName.equalsIgnoreCase("jpeg") ) ) {

                continue;
            }

            if (sourceInfo.setImagePathInfo(strPath) == true) {
                // The folder prefix is everything before the file name's last occurrence, for
                // example "/sdcard/DCIM/"; the lookup also bumps that folder's count when it
                // exists.
                int nDirId = getPrintDirId(sourceInfo.m_strFullPath.substring(0, sourceInfo.m_strFullPath.lastIndexOf(sourceInfo.m_strName)));
                if (nDirId < 0 ) {
                    LocalImageFolder dirInfo = new LocalImageFolder();
                    dirInfo.m_nId = i;
                    dirInfo.m_strFullPath = sourceInfo.m_strFullPath.substring(0, sourceInfo.m_strFullPath.lastIndexOf(sourceInfo.m_strName));
                    dirInfo.m_strName = sourceInfo.m_strFolderName;
                    dirInfo.m_strImagePath = sourceInfo.m_strFullPath;
                    dirInfo.m_nFileCnt = 1;
                    stLocalImageFolders.add(dirInfo);

                    // The new folder's id is this cursor position, so ids are not contiguous when
                    // rows are skipped.
                    nDirId = i;
                }
                sourceInfo.m_nDirId = nDirId;
                stLocalImageFiles.add(sourceInfo);
            }
        }
        cursor.close();
    }

    /**
     * Returns the id of the folder whose path equals inPath, incrementing its file count as a side
     * effect, or -1 if none matches; calling it outside loadData inflates counts.
     */
    static public int getPrintDirId(String inPath) {

        int nSize = stLocalImageFolders.size();
        for (int i = 0; i < nSize; i++) {

            LocalImageFolder dirinfo = stLocalImageFolders.get(i);
            if (dirinfo.m_strFullPath.equals(inPath)) {
                int nId = dirinfo.m_nId;
                dirinfo.m_nFileCnt++;
                return nId;
            }
        }
        return -1;
    }

    /**
     * Returns the shared file objects rather than copies, and writes each one's thumbnail path on
     * every call.
     */
    static public ArrayList<LocalImageFile> getFilesInDir(Context ctx, int inDirId) {
        ArrayList<LocalImageFile> resArray = new ArrayList<>();
        int nSize = stLocalImageFiles.size();
        for (int i = 0; i < nSize; i++) {
            LocalImageFile sourceinfo = stLocalImageFiles.get(i);
            if (sourceinfo.m_nDirId == inDirId) {
                sourceinfo.m_strThumbPath = getThumbPath(ctx , sourceinfo.m_nThumbnailId );
                android.util.Log.e("GalleryDebug" , "Thumb = " + sourceinfo.m_strThumbPath );
                resArray.add(stLocalImageFiles.get(i));
            }
        }
        return resArray;
    }
    
    /**
     * Looks up the micro thumbnail for an image id; returns null when no thumbnail row exists or
     * any exception is thrown.
     */
    static public String getThumbPath(Context ctx , int inThumnailId )  {
        String strPath = null;
        try {
            Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(ctx.getContentResolver(),  
                    inThumnailId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            if (cursor != null && cursor.getCount() > 0) {  
                cursor.moveToFirst();  
                strPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));  
            }
            cursor.close();
            
        } catch (Exception e) {
            return null;  
        }
    	return strPath;
    }
}
