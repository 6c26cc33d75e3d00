/*
 * Lets a dialog put off work, mainly dismissal, until it is resumed. Jobs queued while it is not
 * resumed run in the next onResume and are then dropped. This lets dismissIgnoreState dismiss
 * without acting on a paused fragment.
 */
package com.velvivex.itofoolibrary.common;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class BaseDialogFragment extends DialogFragment {
    protected final ArrayList<BaseFragment.DoItOnResume> mDoItOnResumeJobs = new ArrayList<>();

    public void addDoItOnResumeJob(BaseFragment.DoItOnResume job) {
        mDoItOnResumeJobs.add(job);
    }

    public void delDoItOnResumeJob(BaseFragment.DoItOnResume job) {
        mDoItOnResumeJobs.remove(job);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loops over a copy so a job that adds or removes jobs does not disturb the loop. The
        // clear after it also drops any job queued during the run, so that job never runs.
        for (BaseFragment.DoItOnResume doItOnResumeJob : new ArrayList<>(mDoItOnResumeJobs)) {
            doItOnResumeJob.doIt();
        }
        mDoItOnResumeJobs.clear();
    }

    public void dismissIgnoreState() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && !fm.isDestroyed()) {

            if (!isResumed()) {
                addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        dismiss();
                    }
                });
            } else {
                dismiss();
            }
        }
    }

}
