/*
 * Thread that makes one LineSelector.checkLine call for a single line, passing along the total
 * line count of the run.
 */
package com.garsadex.vpn.client.service.line;

/**
 * 检查线路是否连上的线程的具体运行类
 */
class LineCheckThread extends Thread {
    final LineSelector owner;
    final LineInfo line;
    final int lineCount;

    LineCheckThread(LineSelector owner, LineInfo line, int lineCount) {
        this.owner = owner;
        this.line = line;
        this.lineCount = lineCount;
    }

    @Override
    public void run() {
        owner.checkLine(line, lineCount);
    }
}
