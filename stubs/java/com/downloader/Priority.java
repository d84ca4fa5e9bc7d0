// Stand-in for PRDownloader's Priority: queued downloads start in this order, highest first.
package com.downloader;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
