// Stand-in for the internals of a 1.20.6 server (net.minecraft.Optionull): maps a value that may
// be null.
package net.minecraft;

import java.util.function.Function;

public class Optionull {

    public static <T, R> R a(T value, Function<T, R> mapper) {
        return value == null ? null : mapper.apply(value);
    }
}
