// Stand-in for Minecraft's ServerCommandSource (intermediary name).
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final class_3222 player;
    private final int level;
    private final Consumer<class_2561> output;

    // player is null for the console; output shows feedback to whoever runs the command.
    public class_2168(class_3222 player, int level, Consumer<class_2561> output) {
        this.player = player;
        this.level = level;
        this.output = output;
    }

    public class_3222 method_44023() { return player; }
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) { output.accept(feedback.get()); }
    public boolean method_9259(int level) { return this.level >= level; }
}
