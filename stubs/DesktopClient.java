package net.renrilix.launcher;

import java.util.Arrays;

/**
 * Stand-in for the game client that the portal's download service hands out. The real client is
 * a whole game program and is not rebuilt here: this one only shows that the launcher started it.
 */
public final class DesktopClient
{
	public static void main(String[] args)
	{
		// One line, so that each launch shows in client-launch.log with what it was handed.
		System.out.println("Stand-in client started with arguments " + Arrays.toString(args)
			+ ", user.home " + System.getProperty("user.home"));
	}
}
