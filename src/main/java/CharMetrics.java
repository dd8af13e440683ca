// Position and advance of one glyph in a font image
final class CharMetrics {
    private CharMetrics(final GameCanvas owner) {
        super();
    }

    CharMetrics(final GameCanvas owner, final Object unused) {
        this(owner);
    }

    // Glyph position in the font image (columnOffset/rowOffset)
    short columnOffset;
    short rowOffset;
    byte advance; // Advance width (next draw position)
}
