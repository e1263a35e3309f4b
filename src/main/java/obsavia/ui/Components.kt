package obsavia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obsavia.logic.CheckState
import obsavia.ui.history.laneColor
import java.awt.Cursor

/**
 * Draggable divider for resizing a fixed-width panel. A drag gesture forwards each delta,
 * converted to dp, to [onDrag]; [onDragStopped] fires once on release.
 */
@Composable
fun WidthDragHandle(
  description: String,
  modifier: Modifier = Modifier,
  onDrag: (Dp) -> Unit,
  onDragStopped: () -> Unit,
) {
  val density = LocalDensity.current
  // The delta arrives in pixels and is converted with the current density, so callers add it
  // directly to a dp width. Its sign follows the drag direction.
  val state = rememberDraggableState { delta -> onDrag(with(density) { delta.toDp() }) }
  Box(
    modifier
      .width(6.dp)
      .fillMaxHeight()
      // Horizontal resize cursor over the divider.
      .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)))
      .draggable(state, Orientation.Horizontal, onDragStopped = { onDragStopped() })
      .semantics { contentDescription = description },
  )
}

/**
 * Inline vector icon from a 24×24 SVG path `d`, stroked and scaled to the canvas width.
 */
@Composable
fun Icon(path: String, color: Color, modifier: Modifier = Modifier, size: Dp = 16.dp, strokeWidth: Float = 2f) {
  // Parsed once per distinct path string. Changing the path re-parses it, but recompositions with
  // the same string reuse the cached outline.
  val outline = remember(path) { PathParser().parsePathString(path).toPath() }
  Canvas(modifier.size(size)) {
    // Path coordinates live in a 24-unit box. A 16px-wide canvas gives s = 16/24 ≈ 0.667, so a
    // stroke width of 2 draws about 1.33px wide. The stroke width scales with the glyph.
    val s = this.size.width / 24f
    // The outline is copied into a fresh Path before scaling, so the remembered outline stays in
    // 24-unit coordinates and is never scaled twice across redraws.
    drawPath(
      Path().apply { addPath(outline); transform(Matrix().apply { scale(s, s) }) },
      color,
      style = Stroke(strokeWidth * s,
        cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
  }
}

/**
 * The flat toolbar button: a glyph above its label. [count] renders a small badge when
 * positive; [onMenu] is invoked on a right click.
 */
@Composable
fun ToolButton(
  label: String,
  icon: String,
  enabled: Boolean,
  onClick: () -> Unit,
  onMenu: (() -> Unit)? = null,
  count: Int = 0,
) {
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  // Modifier order matters here. Alpha dims the whole button, including the badge. The clip comes
  // before the background so the hover fill is rounded. The right-click handler is attached only
  // when enabled and onMenu is set, so a disabled button ignores right clicks.
  Column(
    Modifier
      .widthIn(min = 54.dp)
      .height(42.dp)
      .alpha(if (enabled) 1f else 0.4f)
      .clip(RoundedCornerShape(6.dp))
      .background(if (hovered && enabled) Palette.raised else Color.Transparent)
      .hoverable(interaction, enabled)
      .then(if (onMenu != null && enabled) Modifier.onRightClick(onMenu) else Modifier)
      .clickable(enabled = enabled, onClick = onClick)
      .padding(horizontal = 6.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box {
      Icon(icon, Palette.ink)
      // Zero or negative counts show no badge. Large counts are not capped; they stay on one line
      // and widen the badge.
      if (count > 0) {
        Text(
          "$count",
          Modifier
            .align(Alignment.TopEnd)
            // Lifted onto the glyph's top-right corner.
            .offset(8.dp, (-4).dp)
            .background(Palette.accent, RoundedCornerShape(7.dp))
            .padding(horizontal = 4.dp),
          color = Palette.onAccent,
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold,
          softWrap = false,
          maxLines = 1,
        )
      }
    }
    Text(
      label,
      color = Palette.muted,
      fontSize = TypeScale.caption,
      modifier = Modifier.padding(top = 2.dp),
      softWrap = false,
      maxLines = 1,
    )
  }
}

/** A small square toolbar button that shows only a glyph (icon-only, unlike [ToolButton]). */
@Composable
fun IconButton(icon: String, enabled: Boolean = true, onClick: () -> Unit) {
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  Box(
    Modifier
      .size(30.dp)
      .clip(RoundedCornerShape(5.dp))
      .background(if (hovered && enabled) Palette.hover else Color.Transparent)
      .hoverable(interaction, enabled)
      .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) { Icon(icon, Palette.muted) }
}

/** One-of-N segmented control: only [selected] is highlighted; state lives with the caller. */
@Composable
fun <T> Segmented(
  options: List<Pair<T, String>>,
  selected: T,
  bordered: Boolean = true,
  onSelect: (T) -> Unit,
) {
  val shape = RoundedCornerShape(5.dp)
  // The border is applied outside the clip, and the clip keeps the selected segment's fill inside
  // the rounded corners.
  Row(
    (if (bordered) Modifier.border(1.dp, Palette.line, shape) else Modifier).clip(shape),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Selection is matched with ==. If no option equals selected, nothing is highlighted; if
    // several are equal, each is highlighted.
    options.forEach { (value, label) ->
      Box(
        Modifier
          .height(20.dp)
          .background(if (value == selected) Palette.raised else Color.Transparent)
          .clickable { onSelect(value) }
          .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
      ) { Text(label, color = if (value == selected) Palette.ink else Palette.muted, fontSize = TypeScale.caption) }
    }
  }
}

/** A small colored circle showing the first letter or digit of [name], or "?" if there is none. */
@Composable
fun Avatar(name: String) {
  // Leading spaces and punctuation are skipped, so "_bob" shows "B". An empty name, or one without
  // letters or digits, shows "?".
  val initial = name.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"
  // Masking with 0xFF keeps the index within 0..255 even when hashCode is negative, e.g. -1
  // becomes 255. The same name always gets the same color.
  Box(Modifier.size(18.dp).background(laneColor(name.hashCode() and 0xFF), CircleShape), Alignment.Center) {
    Text(initial, color = Palette.node, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
  }
}

/**
 * A small tooltip: hovering [content] shows [text].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Hint(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  TooltipArea(
    tooltip = {
      Text(
        text,
        Modifier
          .background(Palette.raised, RoundedCornerShape(4.dp))
          .border(1.dp, Palette.line, RoundedCornerShape(4.dp))
          .padding(horizontal = 8.dp, vertical = 4.dp),
        color = Palette.ink,
        fontSize = TypeScale.caption,
      )
    },
    modifier = modifier,
    content = content,
  )
}

/** Tinted square change badge showing [tag] in [color]. */
@Composable
fun ChangeBadge(tag: String, color: Color) {
  Box(Modifier.size(16.dp).background(color.copy(alpha = 0.15f), RoundedCornerShape(3.dp)), Alignment.Center) {
    Text(tag, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = codeFont)
  }
}

/** Solid 7dp status dot. */
@Composable
fun Dot(color: Color) {
  // With no radius given, drawCircle uses half the smaller side, which here is 3.5dp.
  Canvas(Modifier.size(7.dp)) { drawCircle(color, center = Offset(size.width / 2, size.height / 2)) }
}

/** Fires [action] for a secondary (right) mouse button press — used for context menus. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onRightClick(action: () -> Unit): Modifier =
  onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) action() }

/**
 * A [LazyColumn] wrapped with a slim vertical scrollbar on its right. The scrollbar's
 * adapter is built from the list [state], so it tracks the lazy list directly.
 */
@Composable
fun ScrollList(
  modifier: Modifier,
  state: LazyListState = rememberLazyListState(),
  contentPadding: PaddingValues = PaddingValues(),
  content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit,
) {
  Box(modifier) {
    // The end padding reserves room for the scrollbar so it never covers row content.
    LazyColumn(
      state = state,
      contentPadding = contentPadding,
      modifier = Modifier.fillMaxSize().padding(end = 10.dp),
      content = content,
    )
    // The scrollbar reads the same LazyListState as the list, so scrolling either one moves both.
    VerticalScrollbar(
      adapter = rememberScrollbarAdapter(state),
      modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
  }
}

/**
 * Tri-state checkbox glyph: a filled box with a check for [CheckState.ALL], a dash for
 * [CheckState.SOME], and an empty outlined box for [CheckState.NONE].
 */
@Composable
fun CheckBox(state: CheckState, modifier: Modifier = Modifier) {
  val shape = RoundedCornerShape(3.dp)
  // SOME and ALL share the filled accent look and differ only by the glyph drawn inside.
  val on = state != CheckState.NONE
  Box(
    modifier
      .size(13.dp)
      .background(if (on) Palette.accent else Palette.field, shape)
      .border(1.dp, if (on) Palette.accent else Palette.line, shape),
    contentAlignment = Alignment.Center,
  ) {
    when (state) {
      // At 10dp the scale is 10/24 of the path's 24-unit box, so strokeWidth 3 draws about 1.25dp
      // wide. This keeps the check mark readable inside the 13dp box.
      CheckState.ALL -> Icon(Icons.Check, Palette.onAccent, size = 10.dp, strokeWidth = 3f)
      CheckState.SOME ->
        Box(Modifier.size(width = 7.dp, height = 2.dp).background(Palette.onAccent, RoundedCornerShape(1.dp)))
      CheckState.NONE -> {}
    }
  }
}

/** Flat dialog button matching the app look; [color] tints the label. */
@Composable
fun DialogButton(label: String, color: Color = Palette.ink, enabled: Boolean = true, onClick: () -> Unit) {
  // Hover highlighting is added only when enabled. The clip precedes it so the hover fill follows
  // the rounded corners.
  Text(
    label,
    Modifier
      .alpha(if (enabled) 1f else 0.45f)
      .clip(RoundedCornerShape(5.dp))
      .then(if (enabled) Modifier.hoverRow() else Modifier)
      // Exposed with the button role.
      .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 6.dp),
    color = color,
    fontSize = TypeScale.body,
    maxLines = 1,
  )
}
