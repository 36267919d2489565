/*
 * Turns an API layout into database Layout rows and stores them. importLayout maps each kind of
 * item to a row of the matching item type and expands relative class names first. It hands each
 * folder to FolderDao as the folder is reached, then writes all collected rows with one updateAll.
 * Application rows store a launcher intent as a URI string, and shortcut rows store an icon path
 * built from package and icon.
 */
package com.evdaro.installer.database

import android.content.ComponentName
import android.content.Intent

import com.evdaro.internal.id.model.ItemType
import com.evdaro.w.installer.model.api.Application
import com.evdaro.w.installer.model.api.Layout as ApiLayout
import com.evdaro.w.installer.model.api.Shortcut
import com.evdaro.w.installer.model.db.Layout

import io.reactivex.Single

abstract class LayoutImporter : BaseDao<Layout> {

    /**
     * Folders are saved one at a time as they are reached, while all other items go in one updateAll
     * at the end. A missing required field throws before updateAll, so folders saved earlier stay in
     * the database and no other items from this layout are saved.
     */
    fun importLayout(layout: ApiLayout, foldersDao: FolderDao) {

        val layouts: MutableList<Layout> = ArrayList()

        layout.widgets?.forEach {
            // The API object itself is changed. Package com.a with class .Main becomes com.a.Main,
            // and that full name is stored in the row.
            if (!isQualifiedClass(it._class))
                it._class = it._package + it._class
            layouts.add(
                Layout(
                    itemType = ItemType.APPWIDGET,
                    screenPriority = it.screenpriority!!.toInt(),
                    cellX = it.x!!.toInt(),
                    cellY = it.y!!.toInt(),
                    spanX = it.w!!.toInt(),
                    spanY = it.h!!.toInt(),
                    _package = it._package!!,
                    _class = it._class!!
                )
            )
        }
        layout.application?.forEach {
            if (!isQualifiedClass(it._class))
                it._class = it._package + it._class
            layouts.add(
                Layout(
                    itemType = ItemType.APPLICATION,
                    screenPriority = it.screenpriority!!.toInt(),
                    cellX = it.x!!.toInt(),
                    cellY = it.y!!.toInt(),
                    intent = buildLaunchIntentUri(it),
                    _package = it._package!!,
                    _class = it._class!!
                )
            )
        }
        // Shortcuts have no class. iconPackage fills the package column and must not be null.
        layout.shortcut?.forEach {
            layouts.add(
                Layout(
                    itemType = ItemType.SHORTCUT,
                    screenPriority = it.screenpriority!!.toInt(),
                    cellX = it.x!!.toInt(),
                    cellY = it.y!!.toInt(),
                    title = it.title,
                    intent = it.intent,
                    iconPath = resolveIconPath(it),
                    _package = it.iconPackage!!
                )
            )
        }
        layout.folders?.forEach { folder ->
            layouts.add(
                Layout(
                    itemType = ItemType.FOLDER,
                    title = folder.title,
                    screenPriority = folder.screenpriority!!.toInt(),
                    cellX = folder.x!!.toInt(),
                    cellY = folder.y!!.toInt()
                )
            )
            // Nested applications are expanded in place before saveFolder, so the folder is stored
            // with full class names. The folder row itself has no package or class.
            folder.application?.forEach {
                if (!isQualifiedClass(it.applicationclass))
                    it.applicationclass = it.applicationpackage + it.applicationclass
            }
            foldersDao.saveFolder(folder)
        }
        // This is reached only if every item had its required fields. A null field throws from !!
        // before this line.
        updateAll(layouts)
    }

    /**
     * With iconPackage com.x and icon com.x.ic, the icon already names the package, so the path is
     * empty. With icon ic, the result is com.xic. An empty package or icon also gives an empty
     * path, and a null one throws.
     */
    private fun resolveIconPath(shortcut: Shortcut) = when {
        shortcut.iconPackage!!.isNotEmpty() && shortcut.icon!!.isNotEmpty() ->
            if (shortcut.icon!!.contains(shortcut.iconPackage!!))
                ""
            else "${shortcut.iconPackage!!}${shortcut.icon!!}"
        else -> ""
    }.trim()

    /**
     * Builds a MAIN launcher intent for the exact component and serializes it with toUri(0). The
     * row stores a string that Intent.parseUri can turn back into the intent.
     */
    private fun buildLaunchIntentUri(application: Application) =
        Intent(Intent.ACTION_MAIN).setComponent(
            ComponentName(
                application._package!!, application._class!!
            )
        ).addCategory(Intent.CATEGORY_LAUNCHER)
            .setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
            .toUri(0)

    // A class name starting with "." is relative to its package.
    private fun isQualifiedClass(`class`: String?) =
        `class` == null || !`class`.startsWith(".")

    abstract val layouts: Single<List<Layout>>

    abstract fun clearLayouts()
}
