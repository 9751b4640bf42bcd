package co.garlador.garlador;

import java.util.Stack;

/**
 * Gives each thread its own stack of the Debugger's open timed actions. Made by the Debugger that
 * owns the stacks.
 */
final class TraceStackLocal extends ThreadLocal<Stack<TimedAction>> {
    TraceStackLocal(Debugger owner) {
        super();
    }

    @Override
    protected Stack<TimedAction> initialValue() {
        // Each thread gets an empty stack on its first use.
        return new Stack<>();
    }
}
