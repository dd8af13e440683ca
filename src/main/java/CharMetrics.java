// Position and advance of one glyph in a font image
final class CharMetrics {
    // Glyph position in the font image (columnOffset/rowOffset)
    short columnOffset;
    short rowOffset;
    byte advance; // Advance width (next draw position)
}
