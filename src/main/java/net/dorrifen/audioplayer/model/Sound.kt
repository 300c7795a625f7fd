package net.dorrifen.audioplayer.model

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper

/**
 * Built from a bundle; the constructor throws when code, title, category, artwork or assets is
 * missing.
 */
class Sound(val context: Context, val bundle: Bundle) {
  var code: String
  var title: String
  var category: String
  var artwork: Uri
  var assets: Array<Uri>
  var stretchs: Array<Float>
  var volumes: Array<Float>

  init {
    this.code = bundle.getString("code") ?: throw Exception("Code is not defined in the Sound.")
    this.title = bundle.getString("title") ?: throw Exception("Title is not defined in the Sound.")
    this.category = bundle.getString("category") ?: throw Exception("Category is not defined in the Sound.")

    this.artwork = getUri(context, bundle.getString("artwork") ?: throw Exception("Artwork is not defined in the Sound."))
    this.assets = bundle.getStringArrayList("assets")?.map { getUri(context, it) }?.toTypedArray() ?: throw Exception("Assets are not defined in the Sound.")
    // A missing key makes this cast throw. Arguments.toBundle gives whole numbers as Integer, so
    // elements are read as Number.
    this.stretchs = (bundle.get("stretchs") as ArrayList<Number>).map { it.toFloat() }.toTypedArray()
    this.volumes = (bundle.get("volumes") as ArrayList<Number>).map { it.toFloat() }.toTypedArray()
  }

  private fun getUri(context: Context, uri: String) : Uri {
    // A positive id means the name matched a resource bundled with the app.
    val resourceId = ResourceDrawableIdHelper.getInstance().getResourceDrawableId(context, uri)

    return when {
      resourceId > 0 -> {
        // bundled resource: build an android.resource URI from its package, type and entry name
        with (context.resources) {
          Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(getResourcePackageName(resourceId))
            .appendPath(getResourceTypeName(resourceId))
            .appendPath(getResourceEntryName(resourceId))
            .build()
        }
      }
      // A blank string is neither a resource nor a URI, so it is rejected.
      !uri.trim().isEmpty() -> {
        // anything else is taken as a plain URI
        Uri.parse(uri)
      }
      else -> {
        throw Exception("No URI defined.")
      }
    }
  }
}
