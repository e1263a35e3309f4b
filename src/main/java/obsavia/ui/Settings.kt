package obsavia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import obsavia.logic.FileSort
import obsavia.logic.SortColumn
import obsavia.platform.AppPreferences
import obsavia.platform.WindowSizeStore
import obsavia.ui.history.DiffMode
import java.io.File

/**
 * Presentation preferences shared across the app (row density, default diff mode, preferred
 * language). Persisted through the platform's standard preferences store so they survive restarts.
 */
object Settings {

    private val prefs = AppPreferences.node

    /** Stored size of the window. */
    val windowSize = WindowSizeStore(prefs)

    var teachingMode by mutableStateOf(prefs.getBoolean("teachingMode", false))
        private set

    /** Display language. Defaults to English for a first launch; remembered afterwards. */
    var language by mutableStateOf(
        Language.entries.firstOrNull { it.name == prefs.get("language", "") } ?: Language.EN,
    )
        /**
         * Assigning directly updates the UI only; updateLanguage also persists the value.
         */
        internal set

    /** Height of a history row in dp. */
    var rowHeight by mutableStateOf(prefs.getInt("rowHeight", 28))
        private set

    /** Default layout for a newly opened diff. */
    var defaultDiffMode by mutableStateOf(
        if (prefs.getBoolean("splitDiff", false)) DiffMode.Split else DiffMode.Unified,
    )
        private set

    /** Whether git-ignored files are listed in the working-tree panel or hidden. */
    var showIgnoredFiles by mutableStateOf(prefs.getBoolean("showIgnoredFiles", true))
        private set

    /** Working-tree sort; persists across sessions. */
    var fileSort by mutableStateOf(
        FileSort(
            SortColumn.entries.firstOrNull { it.name == prefs.get("fileSortColumn", "") } ?: SortColumn.NAME,
            prefs.getBoolean("fileSortDescending", false),
        ),
    )
        private set

    /** Whether the working-tree panel renders as a folder tree rather than a flat list. */
    var changesAsTree by mutableStateOf(prefs.getBoolean("changesTree", false))
        /**
         * A direct assignment is not persisted; updateChangesAsTree stores it.
         */
        internal set

    /** Width of the left repository sidebar. */
    var sidebarWidth by mutableStateOf(prefs.getInt("sidebarWidth", 248))
        private set

    /** Width of the uncommitted-changes column. */
    var changesWidth by mutableStateOf(prefs.getInt("changesWidth", 340))
        private set

    /**
     * Stored as one newline-joined string; splitting an empty or missing value yields a single
     * empty entry, which the filter drops.
     */
    private var recent by mutableStateOf(
        prefs.get("recentRepos", "").split("\n").filter { it.isNotEmpty() },
    )

    /**
     * Entries whose directory no longer exists are hidden on each read but stay in the stored
     * list.
     */
    val recentRepos: List<String> get() = recent.filter { File(it).isDirectory }

    fun updateTeachingMode(value: Boolean) {
        teachingMode = value
        prefs.putBoolean("teachingMode", value)
    }

    fun updateShowIgnoredFiles(value: Boolean) {
        showIgnoredFiles = value
        prefs.putBoolean("showIgnoredFiles", value)
    }

    fun updateFileSort(value: FileSort) {
        fileSort = value
        prefs.put("fileSortColumn", value.column.name)
        prefs.putBoolean("fileSortDescending", value.descending)
    }

    fun updateChangesAsTree(value: Boolean) {
        changesAsTree = value
        prefs.putBoolean("changesTree", value)
    }

    fun updateSidebarWidth(value: Int) {
        sidebarWidth = value
        prefs.putInt("sidebarWidth", value)
    }

    fun updateChangesWidth(value: Int) {
        changesWidth = value
        prefs.putInt("changesWidth", value)
    }

    fun updateLanguage(value: Language) {
        language = value
        prefs.put("language", value.name)
    }

    fun updateRowHeight(height: Int) {
        rowHeight = height
        prefs.putInt("rowHeight", height)
    }

    /**
     * Persisted as a boolean, so any mode other than Split is read back as Unified.
     */
    fun updateDiffMode(mode: DiffMode) {
        defaultDiffMode = mode
        prefs.putBoolean("splitDiff", mode == DiffMode.Split)
    }

    /**
     * The whole list is rewritten under one key on every call.
     */
    fun addRecentRepo(path: String) {
        recent = pushRecent(recent, path)
        prefs.put("recentRepos", recent.joinToString("\n"))
    }
}

/** Moves [path] to the front of the recent list, without repeats, keeping the newest ten. */
internal fun pushRecent(list: List<String>, path: String): List<String> =
    (listOf(path) + list.filter { it != path }).take(10)
