/*
 * Top-level helpers and extension functions shared by the app's activities and views. They cover
 * logging, scaling a percentage, swapping and recycling image bitmaps, opening the live-wallpaper
 * picker, reading and writing the app's private preferences, and opening a mail app to send a
 * report.
 */
package com.template.tmac.customApp.helpers

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import android.widget.Toast

import com.template.tmac.customApp.ui.MyWallpaper
import com.template.tmac.launcher3.R

fun String.printLine(){
    Log.e("MyTag",this)
}

/**
 * Maps a 0–100 percentage to the 0–255 range with integer division, which truncates: 50 gives
 * 12750/100 = 127, and 100 gives 255.
 */
fun calculateRange(oldValue:Int):Int{
    return (oldValue*255/100)
}

/**
 * The old bitmap is recycled before the new one is set, so nothing else may still be drawing it.
 * The drawable's callback is cleared so it stops referring to this view.
 */
fun ImageView.setBitmapAndRecycle(bitmap: Bitmap){
    this.apply {
        drawable?.apply {
            if (this is BitmapDrawable)
                this.bitmap.recycle()
            callback = null
            System.gc()
        }
        setImageBitmap(bitmap)
    }
}

fun ImageView.recycleBitmap(){
    this.apply {
        drawable?.apply {
            if (this is BitmapDrawable)
                bitmap.recycle()
            callback = null
            System.gc()
        }
    }
}

/**
 * Tries three steps in order. The first opens the preview for this app's MyWallpaper service. If
 * no activity handles that, the general live-wallpaper chooser is tried. If that also fails, a
 * toast is shown. Both launches use request code 0.
 */
fun startWallpaperForResult(activity: Activity, context: Context) {//start wallpaper
    try {
        activity.startActivityForResult(Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(context, MyWallpaper::class.java)), 0)

        return
    } catch (ignored: ActivityNotFoundException) {
    }

    try {
        activity.startActivityForResult(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), 0)
        return
    } catch (ignored: ActivityNotFoundException) {
    }

    Toast.makeText(context, activity.getString(R.string.cant_start_wallpaper), Toast.LENGTH_SHORT).show()
}

/**
 * Follows the same fallback order as startWallpaperForResult, but no result is returned to the
 * calling activity.
 */
fun Activity.startWallpaper(context: Context) {//start wallpaper
    try {
        startActivity(Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(context, MyWallpaper::class.java)))
        return
    } catch (ignored: ActivityNotFoundException) {
    }

    try {
        startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
        return
    } catch (ignored: ActivityNotFoundException) {
    }

    Toast.makeText(context, getString(R.string.cant_start_wallpaper), Toast.LENGTH_SHORT).show()
}

/**
 * All the preference helpers use one private file named after the package. A stored null string is
 * replaced by defaultValue.
 */
fun getStringFromSP(activity: Activity, key:String,defaultValue:String):String{
    return activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).getString(key,defaultValue) ?: defaultValue
}

fun Activity.getBooleanFromSP(key:String,defaultValue:Boolean):Boolean{
    return getSharedPreferences(packageName, Context.MODE_PRIVATE).getBoolean(key,defaultValue)
}

fun getIntFromSP(activity: Activity, key:String,defaultValue:Int):Int{
    return activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).getInt(key,defaultValue)
}

/**
 * apply() saves the change in memory at once and writes it to disk in the background, so nothing
 * is returned to signal failure.
 */
fun putStringInSP(activity: Activity, key: String, value: String) {
    activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
}

fun Activity.putBooleanInSP(key: String, value: Boolean) {
    getSharedPreferences(packageName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
}

fun putIntInSP(activity: Activity, key: String, value: Int) {
    activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
}

fun sendEmail(context: Context){
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(
            "mailto:" + context.getString(R.string.report_mail) +
                    "?subject=" + context.getString(R.string.report_mail_subject) + " 50_3.6.6"))

    // If no installed app can handle a mailto link, the function does nothing at all and shows no
    // message to the user.
    if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
    }
}
