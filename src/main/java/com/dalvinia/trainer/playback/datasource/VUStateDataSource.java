/*
 * Lets a source reach the virtual user's state whatever the replay runs in, for sources that read
 * datasets, user variables or cookies; stateOf unwraps the replay's implementation object.
 */
package com.dalvinia.trainer.playback.datasource;

import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/**
 * A source whose value comes from the virtual user's state (datasets, user variables, cookies).
 */
public interface VUStateDataSource extends DataSource<Object>
{
    /** The virtual user's state a replay runs with: the state itself, or a real browser's. */
    static UserState stateOf(Object implementation)
    {
        if (implementation instanceof UserState)
            return (UserState)implementation;
        if (implementation instanceof RealBrowser)
            return ((RealBrowser)implementation).getUserState();
        // Any other object fails here, and so does null, since instanceof is false for null; it is
        // never read as empty state.
        throw new IllegalArgumentException("no virtual user state in " + implementation);
    }
}
