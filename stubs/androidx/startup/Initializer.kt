// Stand-in for androidx.startup, which no registry here serves. InitializationProvider runs each
// Initializer that its <meta-data> names, after that one's dependencies(), each once.
package androidx.startup

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

interface Initializer<T> {
    fun create(context: Context): T

    fun dependencies(): List<Class<out Initializer<*>>>
}

class InitializationProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val context = context!!
        val metaData = context.packageManager
            .getProviderInfo(ComponentName(context, javaClass), PackageManager.GET_META_DATA).metaData
        val initialized = HashSet<Class<*>>()
        metaData?.keySet()?.filter { metaData.getString(it) == "androidx.startup" }
            ?.forEach { initialize(Class.forName(it), context, initialized) }
        return true
    }

    private fun initialize(initializerClass: Class<*>, context: Context, initialized: MutableSet<Class<*>>) {
        // A class already seen is skipped, so a cycle ends quietly here, whereas androidx.startup
        // throws StartupException.
        if (!initialized.add(initializerClass)) return
        val initializer = initializerClass.getDeclaredConstructor().newInstance() as Initializer<*>
        initializer.dependencies().forEach { initialize(it, context, initialized) }
        initializer.create(context)
    }

    /**
     * Null and zero here; androidx.startup's provider throws IllegalStateException from these data
     * methods.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
