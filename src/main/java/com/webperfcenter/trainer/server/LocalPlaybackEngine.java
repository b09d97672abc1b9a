package com.webperfcenter.trainer.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.net.NetworkAddressFactory;

/**
 * The load engine inside this program; its working folder is the current folder. The interface
 * detection file is written afresh from this machine's addresses whenever it is fetched.
 */
public class LocalPlaybackEngine implements iPlaybackEngine
{
	public SerializableFile downloadFile(String name) throws IOException
	{
		File file = new File(name);
		if (NetworkAddressFactory.INTERFACE_DETECTION_FILE.equals(name))
		{
			List<String> addresses = new ArrayList<String>();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
					addresses.add(address.getHostAddress());
			NetworkAddressFactory.saveConfiguration(addresses, file);
		}
		// a missing configuration file stays missing: no address is chosen yet
		else if (!file.exists() && !NetworkAddressFactory.INTERFACE_CONFIGURATION_FILE.equals(name))
			file.createNewFile();
		IFilePath path = () -> file;
		return new SerializableFile(path);
	}

	public void sendFile(SerializableFile file) throws IOException
	{
		File target = new File(file.getFile().getName());
		if (!target.getAbsoluteFile().equals(file.getFile().getAbsoluteFile()))
			Files.copy(file.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Knows "runGC": collects this program's garbage. */
	@Override
	public Object receiveCommand(Object[] command) throws IOException
	{
		if (command.length > 0 && "runGC".equals(command[0]))
		{
			System.gc();
			return "OK";
		}
		return iPlaybackEngine.super.receiveCommand(command);
	}
}
