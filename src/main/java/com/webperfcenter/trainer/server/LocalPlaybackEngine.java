/*
 * Gives the load engine running in this process its file transfer and commands, using the settings
 * folder as its working folder. downloadFile rebuilds or creates files there, and sendFile copies
 * files into it. Commands set a per-test capacity cap and global variables; the variables are
 * pushed into every UserState registered through addUser, both when it registers and whenever a
 * variable changes later. An error counter lets users report a limited number of errors until
 * resetErrorLimiter, and the reset methods clear this per-test state between tests.
 */
package com.webperfcenter.trainer.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.NetworkAddressFactory;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The load engine inside this program; its working folder is the settings folder. The interface
 * detection file is written afresh from this machine's addresses whenever it is fetched.
 */
public class LocalPlaybackEngine implements iPlaybackEngine
{
	/**
	 * Resolves the name inside the settings folder. The detection file is rewritten on every call,
	 * and any other absent file is created empty, except the configuration file, which is returned
	 * even though it does not exist.
	 */
	public SerializableFile downloadFile(String name) throws IOException
	{
		File file = new File(SystemProperties.getPreferencesFile(name));
		if (NetworkAddressFactory.INTERFACE_DETECTION_FILE.equals(name))
		{
			List<String> addresses = new ArrayList<String>();
			// Collects every address of every interface, loopback and IPv6 included, as the text
			// getHostAddress gives.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
					addresses.add(address.getHostAddress());
			NetworkAddressFactory.saveConfiguration(addresses, file);
		}
		// a missing configuration file stays missing: no address is chosen yet
		else if (!file.exists() && !NetworkAddressFactory.INTERFACE_CONFIGURATION_FILE.equals(name))
			file.createNewFile();
		// IFilePath is used here as a functional interface whose single method yields the resolved
		// settings file.
		IFilePath path = () -> file;
		return new SerializableFile(path);
	}

	public void sendFile(SerializableFile file) throws IOException
	{
		// Only the file's name is kept, so a file from any folder lands in the settings folder
		// under that name and replaces what is there.
		File target = new File(SystemProperties.getPreferencesFile(file.getFile().getName()));
		// A file that already is the settings file of that name is left as it is.
		if (!target.getAbsoluteFile().equals(file.getFile().getAbsoluteFile()))
			Files.copy(file.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Knows the engine commands: "runGC" collects this program's garbage, "resetErrorLimiter" lets
	 * the users report errors again, "setMaximumCapacity users" caps the users this engine runs,
	 * "setGlobalVariable key value" sets the variable for its users, those running and those to come
	 * in the test it was sent in.
	 */
	@Override
	public Object receiveCommand(Object[] command) throws IOException
	{
		// With no first element the switch gets the empty string, and a null first element gets
		// "null"; neither matches a case, so both fall through to the interface default.
		switch (command.length > 0 ? String.valueOf(command[0]) : "")
		{
		case "runGC":
			System.gc();
			return "OK";
		case "resetErrorLimiter":
			resetErrorLimiter();
			return "OK";
		case "setMaximumCapacity":
			// Requires the count as the second element; its String.valueOf is parsed, so
			// {"setMaximumCapacity", 50} caps the engine at 50 users. Text that is not an integer
			// throws NumberFormatException.
			_capacity = Integer.parseInt(String.valueOf(command[1]));
			return "OK";
		case "setGlobalVariable":
			// Without a value the variable is set to the empty string, and elements after the
			// third are ignored. The map is updated first, so users added later through addUser
			// get the new value from setGlobals.
			_globals.put(String.valueOf(command[1]), command.length > 2 ? String.valueOf(command[2]) : "");
			// Iterating a synchronized set needs a lock on the set itself, and holding it keeps
			// addUser from adding during the loop. States that have been garbage collected have
			// already left the weak set and are not visited.
			synchronized (_users)
			{
				for (UserState state : _users)
					setGlobals(state);
			}
			return "OK";
		}
		// Any other name gets the interface's default answer, which throws an IOException.
		return iPlaybackEngine.super.receiveCommand(command);
	}

	/** The most users this engine runs (setMaximumCapacity, in the test it was sent in). */
	public int getMaximumCapacity()
	{
		return _capacity;
	}

	/** A new test starts: the capacity a command set in an earlier one holds no more. */
	public void resetMaximumCapacity()
	{
		// MAX_VALUE, the value the field starts with, puts no cap on the users.
		_capacity = Integer.MAX_VALUE;
	}

	/** A new test starts: the global variables a command set in an earlier one hold no more. */
	public void resetGlobalVariables()
	{
		// Only empties the map: users that were already given the variables keep them.
		_globals.clear();
	}

	/** A virtual user starting on this engine: it takes the global variables, those set now and later. */
	public void addUser(UserState state)
	{
		setGlobals(state);
		// The set holds the state weakly, so it leaves the set without any removal call once
		// nothing else refers to it.
		_users.add(state);
	}

	/** Lets the users report MAX_ERRORS errors again (as each test starts). */
	public void resetErrorLimiter()
	{
		_errors_reported.set(0);
	}

	/** Whether a user may report one more error: at most MAX_ERRORS until resetErrorLimiter. */
	public boolean countError()
	{
		// getAndIncrement compares the count as it was before this call, so calls 1 to 1000 return
		// true and every later one returns false. The counter keeps rising past the limit until
		// resetErrorLimiter sets it to zero.
		return _errors_reported.getAndIncrement() < MAX_ERRORS;
	}

	private void setGlobals(UserState state)
	{
		// Each value is stored as its UTF-8 bytes. Iterating the ConcurrentHashMap never throws
		// ConcurrentModificationException while other threads put entries.
		for (Map.Entry<String, String> global : _globals.entrySet())
			state.setVariable(global.getKey(), global.getValue().getBytes(StandardCharsets.UTF_8));
	}

	private static final int MAX_ERRORS = 1000;
	/**
	 * volatile, so a cap set by the thread that handled the command is seen by callers of
	 * getMaximumCapacity on other threads.
	 */
	private volatile int _capacity = Integer.MAX_VALUE;
	private final AtomicInteger _errors_reported = new AtomicInteger();
	private final Map<String, String> _globals = new ConcurrentHashMap<String, String>();
	/**
	 * Weak keys let users that are no longer referenced drop out; the synchronized wrapper guards
	 * adds, and receiveCommand locks the set while iterating it.
	 */
	private final Set<UserState> _users = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<UserState, Boolean>()));
}
