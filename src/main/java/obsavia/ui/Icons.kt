/*
 * Holds icon shapes as SVG path-data strings: each M starts a new subpath, uppercase commands take
 * absolute coordinates and lowercase ones offsets from the current point, a draws an elliptical
 * arc and z closes the subpath back to its start. As const vals, the strings are compile-time
 * constants inlined at each use.
 */
package obsavia.ui

// Icons: SVG path data
object Icons {
    const val Refresh = "M3 12a9 9 0 0 1 15-6.7L21 8 M21 3v5h-5 M21 12a9 9 0 0 1-15 6.7L3 16 M3 21v-5h5"
    const val Fetch = "M7 6l5 5 5-5 M7 13l5 5 5-5"
    const val Chart = "M18 20V10 M12 20V4 M6 20v-6"
    const val Pull = "M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4 M7 10l5 5 5-5 M12 15V3"
    const val Push = "M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4 M17 8l-5-5-5 5 M12 3v12"
    const val Branch = "M6 3v12 M18 9a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M6 21a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M18 9a9 9 0 0 1-9 9"
    const val Stash = "M21 8v13H3V8 M1 3h22v5H1z M10 12h4"
    /**
     * The two a8 8 arcs each move 16 units vertically, from (11,19) to (11,3) and back, so
     * together they trace a full circle of radius 8.
     */
    const val Search = "M11 19a8 8 0 1 0 0-16 8 8 0 0 0 0 16z M21 21l-4.3-4.3"
    const val Cloud = "M18 10h-1.3A8 8 0 1 0 9 20h9a5 5 0 0 0 0-10z"
    const val Tag = "M20.6 13.4l-7.2 7.2a2 2 0 0 1-2.8 0L2 12V2h10l8.6 8.6a2 2 0 0 1 0 2.8z M7 7h.01"
    const val History = "M3 12a9 9 0 1 0 3-6.7L3 8 M3 3v5h5 M12 7v5l4 2"
    const val Sun = "M12 17a5 5 0 1 0 0-10 5 5 0 0 0 0 10z M12 1v2 M12 21v2 M4.2 4.2l1.4 1.4 M18.4 18.4l1.4 1.4 M1 12h2 M21 12h2 M4.2 19.8l1.4-1.4 M18.4 5.6l1.4-1.4"
    const val Moon = "M21 12.8A9 9 0 1 1 11.2 3a7 7 0 0 0 9.8 9.8z"
    const val ChevronDown = "M6 9l6 6 6-6"
    const val ChevronUp = "M6 15l6-6 6 6"
    const val ChevronLeft = "M15 18l-6-6 6-6"
    const val Swap = "M7 4L3 8l4 4 M3 8h14 M17 20l4-4-4-4 M21 16H7"
    const val Check = "M20 6L9 17l-5-5"
    const val Settings = "M4 7h10 M18 7h2 M4 17h2 M10 17h10 M16 10a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M8 20a3 3 0 1 0 0-6 3 3 0 0 0 0 6z"
    const val Edit = "M12 20h9 M16.5 3.5a2.1 2.1 0 0 1 3 3L7 19l-4 1 1-4z"
    const val Folder = "M22 19a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h5l2 3h9a2 2 0 0 1 2 2z"
    const val File = "M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z M14 2v6h6"

    // "...": three dots
    const val More = "M5 12h.01 M12 12h.01 M19 12h.01"
    /**
     * Each h.01 segment is only 0.01 units long, so it shows as a dot beside its h13 line only
     * when the stroke has a round or square cap.
     */
    const val List = "M8 6h13 M8 12h13 M8 18h13 M3 6h.01 M3 12h.01 M3 18h.01"
    const val ExpandAll = "M7 15l5 5 5-5 M7 9l5-5 5 5"
    const val CollapseAll = "M7 20l5-5 5 5 M7 4l5 5 5-5"

    // An X drawn with two strokes
    const val Close = "M18 6L6 18 M6 6l12 12"
}
