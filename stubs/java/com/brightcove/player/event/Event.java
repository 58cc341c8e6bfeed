// Stand-in for the Brightcove player's Event (com.brightcove.player.event): what a listener gets;
// the app's listeners read nothing from it, so it carries nothing.
package com.brightcove.player.event;

public class Event {
}
