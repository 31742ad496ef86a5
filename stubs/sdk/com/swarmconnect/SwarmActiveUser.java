// Stand-in for the Swarm SDK (not served by any registry): the player that is logged in.
// The app only passes it along, so it holds nothing.
package com.swarmconnect;

public class SwarmActiveUser {

	SwarmActiveUser() {
	}
}
