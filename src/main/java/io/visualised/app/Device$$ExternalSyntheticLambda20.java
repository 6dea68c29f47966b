/*
 * Holds a MainActivity and three strings so that run() can later pass them, in that order, to one
 * MainActivity method.
 */
package io.visualised.app;

public final class Device$$ExternalSyntheticLambda20 implements Runnable {
    public final int kind;
    public final Object target;
    public final String first;
    public final String second;
    public final String third;

    public Device$$ExternalSyntheticLambda20(Object target, String first, String second, String third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // The only branch is the default one, so kind never changes what runs. The target must be
        // a MainActivity or the cast fails.
        switch (this.kind) {
            default:
                MainActivity.$r8$lambda$w_EttUjqEFuGKxfG0lugFLBR9t4((MainActivity) this.target, this.first,
                        this.second, this.third);
                return;
        }
    }
}
