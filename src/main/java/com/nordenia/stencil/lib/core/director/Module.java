package com.nordenia.stencil.lib.core.director;

public abstract class Module {

    /**
     * Fixed at construction; the director sorts on it before prepare and before poison-pill
     * execution.
     */
    private int priority;

    /**
     * Every module has to be registered in the DirectorService
     * <p>
     * The DirectorService will have a List of modules to call in order according to the priority of each module. The lower the priority number the higher the
     * priority, so the sooner will be its execution on each moment of the methods execution (prepare, executePoissonPill). The DirectorService will use this
     * priority.
     *
     * @param priority the priority of the module. 1 is the highest priority
     */

    public Module(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Called once per start, in priority order, before the library starts up.
     */
    public abstract void prepare();

    public abstract void executePoissonPill(String subscriberCode);

    public abstract void notifyLogin(String subscriberCode);
}
