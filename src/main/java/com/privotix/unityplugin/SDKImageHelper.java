/*
 * Lets Unity get an image from the camera or the gallery, crop it to a square and save it as JPEG
 * files in a directory the caller picks. TakePhoto and OpenAlbum start an activity with request
 * code 11 or 12. The host activity must pass its results to onActivityResult, which calls
 * startPhotoZoom to launch a crop with request code 13. The crop result writes sdk_image.jpg, plus
 * sdk_image_hd.jpg in HD mode, and sends each path to the Unity game object through
 * UnitySendMessage. All state is held in static fields shared across these steps, so Init or
 * SetImageHelper must run first to set mActivity, which every flow uses.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class SDKImageHelper 
{	
	/**
	 * MIME type used by both the gallery pick intent and the crop intent.
	 */
	private static final String IMAGE_UNSPECIFIED = "image/*";
	
	private static String TAG = "SDKImageHelper";
	/**
	 * Receives the OnGetImage and OnGetHDImage messages; replaced by Init or SetImageHelper.
	 */
	private static String mGameObjectName = "SDKImageHelper";
	
	/**
	 * Stays null until Init or SetImageHelper runs; every flow calls methods on it.
	 */
	private static Activity mActivity = null;
	private static String mSaveDir = "";
	/**
	 * Set by the latest TakePhoto or OpenAlbum; decides whether a second, HD file is written at
	 * mCropSize.
	 */
	private static boolean mCropHDImage = false;
	private static int mCropSize = 150;
	
	/**
	 * temp_image.jpg holds the camera output, and a gallery pick is copied into it; it is kept
	 * between flows.
	 */
	private static File mTempFile = null;
	/**
	 * crop_image.jpg is the crop activity's output; request 13 reads it by path below API 29.
	 */
	private static File mCropFile = null;
	
	private static Uri mTempUri = null;
	private static Uri mCropFileUri = null;
	
	private static final String SAVE_FILE_NAME = "sdk_image.jpg";
	private static final String SAVE_HDFILE_NAME = "sdk_image_hd.jpg";
	
	private static final String SAVE_BACKUP_FILE_NAME = "sdk_backup_image.jpg";
	private static final String SAVE_BACKUP_HDFILE_NAME = "sdk_backup_image_hd.jpg";
	
	public static void Init(Activity activity, String gameObject)
	{
		mActivity = activity;
		mGameObjectName = gameObject;
	}
	
	public static void SetImageHelper(String gameObject)
	{
		// Same as Init, but takes Unity's current activity instead of one passed in.
		mActivity = UnityPlayer.currentActivity;
		mGameObjectName = gameObject;
	}
	
	/**
	 * mCropSize is hdImageSize when cropHDImage is true, else 150. All state is static, so a new
	 * call replaces the settings of a flow that is still pending.
	 */
	public static void TakePhoto(String saveDir, boolean cropHDImage, int hdImageSize)
	{
		mSaveDir = saveDir;
		mCropHDImage = cropHDImage;
		
		mCropSize = cropHDImage ? hdImageSize : 150;
		
		// Drops one trailing separator so that the later mSaveDir + "/" + name paths have no
		// double slash; "/data/img/" becomes "/data/img".
		if(mSaveDir.endsWith("/") || mSaveDir.endsWith("\\"))
        {
        	mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        }
		
		try 
		{
			// The camera writes its picture through mTempUri into this file.
			mTempFile = MediaUtil.createNewFile(mSaveDir, "temp_image.jpg");

			mTempUri = AndroidUtile.GetFileUri(mActivity, mTempFile);
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempUri);
		
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			// Grants write and read on mTempUri to every activity that can handle the capture
			// intent, since the chooser may start any of them and it must write the photo.
			List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) 
			{
                String packageName = resolveInfo.activityInfo.packageName;
                mActivity.grantUriPermission(packageName, mTempUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
			// Request code 11 sends the result to the camera branch of onActivityResult; a failure
			// here is only logged in debug builds and Unity gets no message.
			mActivity.startActivityForResult(Intent.createChooser(intent, "Take Picture"), 11);
		
		}
		catch (Throwable tr)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "TakePhoto, error: " + tr.toString());
			}
        }
	}
	
	public static void OpenAlbum(String saveDir, boolean cropHDImage, int hdImageSize)
	{
		mSaveDir = saveDir;
		mCropHDImage = cropHDImage;
		
		mCropSize = cropHDImage ? hdImageSize : 150;
		
		if(mSaveDir.endsWith("/") || mSaveDir.endsWith("\\"))
        {
			mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        }
		
		try
		{
			// No output uri is given; the gallery returns the picked image's uri in the result
			// data, which request 12 reads.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
	
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			mActivity.startActivityForResult(Intent.createChooser(intent, "Phone Gallery"), 12);
		}
		catch (Throwable tr)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "OpenAlbum, error: " + tr.toString());
			}
        } 
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
			}
			
			// 0 is RESULT_CANCELED, so a cancelled camera, gallery or crop step ends the flow
			// without telling Unity.
			if (resultCode == 0) 
			{
				return;
			}
			else if (requestCode == 11) 
			{
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "onActivityResult, requestCode: Utile.PHOTOHRAPH");
				}
				
				// On API 29 and up the stored uri is reused; below that it is rebuilt from
				// mTempFile.
				Uri uri = ((Build.VERSION.SDK_INT >= 29) ? mTempUri : AndroidUtile.GetFileUri(mActivity, mTempFile));
				
				// This only launches the crop; its result comes later as request 13, so the
				// backups below are made from the uncropped photo.
				startPhotoZoom(uri);
				
				try
				{
					// HD mode writes two backups, 150x150 and mCropSize; otherwise one at
					// mCropSize, which is 150 in that mode. Errors here are only logged, since the
					// crop is already running.
					if (mCropHDImage)
					{
						Bitmap smallImgBitmap = ((Build.VERSION.SDK_INT >= 29) ? MediaUtil.getBitmapFromUri(mActivity, uri, 150, 150) : MediaUtil.getBitmapFromPath(mTempFile.getAbsolutePath(), 150, 150));
						Bitmap hdImgBitmap = ((Build.VERSION.SDK_INT >= 29) ? MediaUtil.getBitmapFromUri(mActivity, uri, mCropSize, mCropSize) : MediaUtil.getBitmapFromPath(mTempFile.getAbsolutePath(), mCropSize, mCropSize));
						
						File smallImgFile = MediaUtil.createNewFile(mSaveDir, SAVE_BACKUP_FILE_NAME);
						MediaUtil.saveBitmapToFile(smallImgBitmap, smallImgFile);
						
						File hdImgFile = MediaUtil.createNewFile(mSaveDir, SAVE_BACKUP_HDFILE_NAME);
						MediaUtil.saveBitmapToFile(hdImgBitmap, hdImgFile);
					}
					else
					{
						Bitmap smallImgBitmap = ((Build.VERSION.SDK_INT >= 29) ? MediaUtil.getBitmapFromUri(mActivity, uri, mCropSize, mCropSize) : MediaUtil.getBitmapFromPath(mTempFile.getAbsolutePath(), mCropSize, mCropSize));
						
						File smallImgFile = MediaUtil.createNewFile(mSaveDir, SAVE_BACKUP_FILE_NAME);
				
						MediaUtil.saveBitmapToFile(smallImgBitmap, smallImgFile);
					}
				}
				catch (Exception e)
				{
					if (Utile.isDebug())
					{
						Utile.LogDebug(TAG, "onActivityResult, Utile.PHOTOHRAPH, Exception: " + e);
					}
				}
			}
			else if (requestCode == 12)
			{
				if (data == null)
				{
					if (Utile.isDebug())
					{
						Utile.LogError(TAG, "onActivityResult, requestCode: Utile.PHOTOZOOM, data is null");
					}
					return;
				}
				
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "onActivityResult, requestCode: Utile.PHOTOZOOM");
				}
				
				Uri uriSource = data.getData();
				
				// Creates the temp file when OpenAlbum runs before any TakePhoto; otherwise the
				// earlier temp file is the copy target.
				if(mTempFile == null)
				{
					mTempFile = MediaUtil.createNewFile(mSaveDir, "temp_image.jpg");
					mTempUri = AndroidUtile.GetFileUri(mActivity, mTempFile);
				}
				
				Uri tempUri = mTempUri;
				
				// Copies the picked image into the temp file, so the crop and the backups work on
				// mTempUri, the same uri the camera flow uses.
				MediaUtil.copyFile(mActivity, uriSource, tempUri);
				
				startPhotoZoom(tempUri);
				
				try
				{
					if (mCropHDImage)
					{
						Bitmap smallImgBitmap = MediaUtil.getBitmapFromUri(mActivity, tempUri, 150, 150);
						Bitmap hdImgBitmap = MediaUtil.getBitmapFromUri(mActivity, tempUri, mCropSize, mCropSize);
						
						File smallImgFile = MediaUtil.createNewFile(mSaveDir, SAVE_BACKUP_FILE_NAME);
						MediaUtil.saveBitmapToFile(smallImgBitmap, smallImgFile);
						
						File hdImgFile = MediaUtil.createNewFile(mSaveDir, SAVE_BACKUP_HDFILE_NAME);
						MediaUtil.saveBitmapToFile(hdImgBitmap, hdImgFile);
					}
					else
					{
						Bitmap smallImgBitmap = MediaUtil.getBitmapFromUri(mActivity, tempUri, mCropSize, mCropSize);
						
						File smallImgFile = MediaUtil.createNewFile(mSaveDir, SAVE_BACKUP_FILE_NAME);
				
						MediaUtil.saveBitmapToFile(smallImgBitmap, smallImgFile);
					}
				}
				catch (Exception e)
				{
					if (Utile.isDebug())
					{
						Utile.LogDebug(TAG, "onActivityResult, Utile.PHOTOZOOM, Exception: " + e);
					}
				}
			}
			else if (requestCode == 13)
			{
				// If data is null, the stored crop uri below is used instead.
				Uri uri = (data != null) ? data.getData() : null;
				
				// Some crop apps return the result uri as the intent action
				if(uri == null && data != null)
				{
					String strUri = data.getAction();	
					if(strUri != null && !strUri.isEmpty())
					{
						uri = Uri.parse(strUri);
					}
				}
				
				if (uri == null)
				{
					uri = mCropFileUri;
				}
				
				// The 150x150 file is saved and OnGetImage sent before the HD file is written, so
				// Unity gets OnGetImage first and OnGetHDImage after it.
				if (mCropHDImage)
				{
					File imageFile = MediaUtil.createNewFile(mSaveDir, SAVE_FILE_NAME);
					File hdImageFile = MediaUtil.createNewFile(mSaveDir, SAVE_HDFILE_NAME);
					
					// Below API 29 the crop output is read by the mCropFile path rather than
					// through the uri.
					Bitmap saveImgBitmap = ((Build.VERSION.SDK_INT >= 29) ? MediaUtil.getBitmapFromUri(mActivity, uri, 150, 150) : MediaUtil.getBitmapFromPath(mCropFile.getAbsolutePath(), 150, 150));
					
					MediaUtil.saveBitmapToFile(saveImgBitmap, imageFile);
					
					// Built from the trimmed mSaveDir, e.g. "/data/img" + "/" + "sdk_image.jpg".
					String fileName = mSaveDir + "/" + SAVE_FILE_NAME;
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetImage", fileName);

					if (Build.VERSION.SDK_INT >= 29)
					{
						MediaUtil.saveBitmapToFile(MediaUtil.getBitmapFromUri(mActivity, uri, mCropSize, mCropSize), hdImageFile);
					}
					else
					{
						// Below API 29 the HD file is a plain copy of the crop output; on 29 and
						// up it is decoded again from the uri at mCropSize.
						MediaUtil.copyFile(mCropFile, hdImageFile);
					}
					
					String hdFileName = mSaveDir + "/" + SAVE_HDFILE_NAME;
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetHDImage", hdFileName);
				}
				else
				{
					File imageFile = MediaUtil.createNewFile(mSaveDir, SAVE_FILE_NAME);
					
					if (Build.VERSION.SDK_INT >= 29)
					{
						MediaUtil.saveBitmapToFile(MediaUtil.getBitmapFromUri(mActivity, uri, mCropSize, mCropSize), imageFile);
					}
					else
					{
						// As in the HD branch, the file is copied below API 29 and decoded at
						// mCropSize above it.
						MediaUtil.copyFile(mCropFile, imageFile);
					}
					
					String fileName = mSaveDir + "/" + SAVE_FILE_NAME;
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetImage", fileName);
				}
			}
		}
		catch (Exception e)
		{
			// An exception in any branch ends the flow here, so Unity gets no message; it is
			// logged only in debug builds.
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "onActivityResult, Exception: " + e);
			}
        }
	}
	
	private static void startPhotoZoom(Uri uri) 
	{			
		try
		{
			// Each crop makes a new crop file and uri, replacing the mCropFileUri that request 13
			// falls back to.
			mCropFile = MediaUtil.createNewFile(mSaveDir, "crop_image.jpg");
			mCropFileUri = AndroidUtile.GetFileUri(mActivity, mCropFile);
			
			Intent intent = new Intent("com.android.camera.action.CROP");
			
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			intent.setDataAndType(uri, IMAGE_UNSPECIFIED);

			// The crop app writes to mCropFileUri; with return-data false, no bitmap is asked for
			// in the result intent.
			intent.putExtra("output", mCropFileUri);

			intent.putExtra("crop", "true");
			// A 1:1 aspect with output size mCropSize: an HD size of 512 requests 512x512,
			// otherwise 150x150.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", mCropSize);
			intent.putExtra("outputY", mCropSize);

			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			
			// Each handler gets write and read on both the source uri and the crop output uri,
			// since it reads one and writes the other.
			List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) 
			{
                String packageName = resolveInfo.activityInfo.packageName;
                mActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);	
                mActivity.grantUriPermission(packageName, mCropFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
			
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "startPhotoZoom, mCropFileUri: " + mCropFileUri);
			}
			
			// Request code 13 sends the crop result to the final branch of onActivityResult.
			mActivity.startActivityForResult(Intent.createChooser(intent, "Crop"), 13);
			
		}
		catch (Throwable tr) 
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "startPhotoZoom, error: " + tr.toString());
			}
        }
	}

}
