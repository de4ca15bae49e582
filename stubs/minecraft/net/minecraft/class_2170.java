// Stand-in for Minecraft 1.20.1's CommandManager (not the real game): the server's command tree,
// filled by the registration callback as Fabric API does, and running a typed command.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
        }, environment);
    }

    /** CommandManager.literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** CommandManager.argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** CommandManager.getDispatcher */
    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** CommandManager.executeWithPrefix: a failure is reported to the source. */
    public int method_44252(class_2168 source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        // Only syntax errors are caught here. The game also catches any other exception a command
        // throws and reports it to the source.
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage() + ": " + input));
            return 0;
        }
    }

    /** CommandManager.RegistrationEnvironment */
    public enum class_5364 {
        field_25419(true, true), // ALL
        field_25420(false, true), // DEDICATED
        field_25421(true, false); // INTEGRATED

        /** integrated */
        public final boolean field_25422;
        /** dedicated */
        public final boolean field_25423;

        class_5364(boolean integrated, boolean dedicated) {
            this.field_25422 = integrated;
            this.field_25423 = dedicated;
        }
    }
}
