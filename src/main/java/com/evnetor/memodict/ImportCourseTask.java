package com.evnetor.memodict;

/**
 * Lists the browse folder, to add a course.
 */
final class ImportCourseTask implements Runnable {
    ImportCourseTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        // No file is read here; the view is only refreshed.
        MainScreen.midletOf(owner).refreshView();
    }

    private final MainScreen owner;
}
