package app.task;

import bus.LiveDataBus;

// Asks the project page to copy the chosen template into the project just created.
public final class CopyTemplateTask implements Runnable {
    public final String template;

    public CopyTemplateTask(String template, int kind) {
        this.template = template;
    }

    @Override
    public void run() {
        // The key must match the observer's string exactly, including the lowercase "f".
        LiveDataBus.INSTANCE.with("TAB_fIRST_FRAGMENT_COPY_MOULD").post(template);
    }
}
