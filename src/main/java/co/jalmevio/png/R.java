package co.jalmevio.png;

public final class R {
}
