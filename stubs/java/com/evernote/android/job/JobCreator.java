// Stand-in for the job library's JobCreator: makes the job for a request's tag when it runs.
package com.evernote.android.job;

public interface JobCreator {

    Job create(String tag);
}
