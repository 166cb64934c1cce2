/*
 * Closes a FileSender's streams and then releases it, running on the background executor so this
 * work stays off the caller's thread.
 */
package ixdevia.ixdevia.ixdevia;

/**
 * 在后台释放文件上传任务.
 */
class ReleaseTask implements Runnable {

    final TransferManager owner;
    final FileSender task;

    ReleaseTask(TransferManager owner, FileSender task) {
        this.owner = owner;
        this.task = task;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void run() {
        task.closeStreams();
        task.release();
    }

}
