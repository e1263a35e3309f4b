/*
 * Builds the settings screen as a padded column of labeled rows. Each row holds one Segmented
 * control that takes value-to-label pairs and the current value, read from Settings or Palette.
 * The chosen value is passed to the matching setter, so the screen keeps no state of its own.
 */
package obsavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.ui.history.DiffMode

/** The app's preferences; each choice is stored by its own Settings or Palette setter. */
@Composable
fun SettingsView() {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(t("Settings", "设置"), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold)
        SettingRow(t("Language", "语言")) {
            Segmented(listOf(Language.EN to "English", Language.ZH to "中文"), Settings.language) { Settings.updateLanguage(it) }
        }
        SettingRow(t("Appearance", "外观")) {
            // Palette only offers toggle, so the choice is compared with the current mode first,
            // and picking the mode already in use changes nothing.
            Segmented(listOf(false to t("Light", "浅色"), true to t("Dark", "深色")), Palette.isDark()) {
                if (it != Palette.isDark()) Palette.toggle()
            }
        }
        SettingRow(t("Teaching mode", "教学模式")) {
            Segmented(listOf(false to t("Off", "关"), true to t("On", "开")), Settings.teachingMode) { Settings.updateTeachingMode(it) }
        }
        SettingRow(t("Row height", "行高")) {
            // The stored value is the number paired with the label, so choosing Roomy passes 34.
            Segmented(listOf(24 to t("Compact", "紧凑"), 28 to t("Normal", "标准"), 34 to t("Roomy", "宽松")), Settings.rowHeight) {
                Settings.updateRowHeight(it)
            }
        }
        SettingRow(t("Default diff", "默认差异视图")) {
            Segmented(listOf(DiffMode.Unified to t("Unified", "合并"), DiffMode.Split to t("Split", "并排")), Settings.defaultDiffMode) {
                Settings.updateDiffMode(it)
            }
        }
        SettingRow(t("Ignored files", "忽略的文件")) {
            // Show maps to true, so this row lists true before false, unlike the Off/On rows above
            // it.
            Segmented(listOf(true to t("Show", "显示"), false to t("Hide", "隐藏")), Settings.showIgnoredFiles) {
                Settings.updateShowIgnoredFiles(it)
            }
        }
    }
}

@Composable
private fun SettingRow(label: String, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed 160dp label width lines up every control in one column.
        Text(label, Modifier.width(160.dp), color = Palette.muted, fontSize = TypeScale.body)
        content()
    }
}
