// Stand-in for the Swarm SDK (not served by any registry): the base class of the app's screens,
// here a plain Activity.
package com.swarmconnect;

import android.app.Activity;

public class SwarmActivity extends Activity {
}
