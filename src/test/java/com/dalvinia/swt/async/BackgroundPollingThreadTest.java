/*
 * Checks that BackgroundPollingThread waits the interval its Poll returns, in seconds, before it
 * polls again. The Poll counts its calls and asks for a one-second wait after the first poll. The
 * test waits for the first result. It then checks after 300 ms that no second poll has come yet.
 */
package com.dalvinia.swt.async;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** A background poll is repeated after the interval its task gives, in seconds. */
class BackgroundPollingThreadTest
{
    @Test
    void nextPollWaitsTheIntervalInSeconds() throws Exception
    {
        final AtomicInteger polls = new AtomicInteger();
        // runInBackground returns a Future for the outcome of the first poll.
        Future<String> first = BackgroundPollingThread.runInBackground(new BackgroundPollingThread.Poll<String>()
        {
            public String pollValue()
            {
                polls.incrementAndGet();
                return "value";
            }

            public void failed(Exception e)
            {
            }

            public void changed(String new_value)
            {
            }

            // Asked after a poll; it returns 1 while fewer than two polls have run and 0 after
            // that.
            public int loopIntervalInSeconds()
            {
                // one more poll, a second after the first
                return (polls.get() < 2) ? 1 : 0;
            }
        });
        try
        {
            first.get();
        }
        catch (ExecutionException e)
        {
            // no workbench here to hand the value to; the next poll is scheduled all the same
        }
        // 300 ms is under the one-second interval, so only the first poll may have run.
        Thread.sleep(300);
        assertEquals(1, polls.get(), "the second poll comes a second later");
    }
}
