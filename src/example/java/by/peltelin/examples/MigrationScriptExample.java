package by.peltelin.examples;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import melnorio.server.physics.exec.db.controller.manager.MigrationManager;

// Parses the migration script file given as the argument and prints its changes per version, or the parser's errors.
public class MigrationScriptExample {
	public static void main(String[] args) throws Exception {
		MigrationManager manager;
		try {
			manager = MigrationManager.parse(Files.readString(Paths.get(args[0])));
		} catch (IllegalArgumentException e) {
			System.out.println("errors:\n" + e.getMessage());
			return;
		}
		for (Map.Entry<String, List<MigrationManager.Change>> version : manager.getChanges().entrySet()) {
			System.out.println("version " + version.getKey());
			for (MigrationManager.Change change : version.getValue()) {
				System.out.println("  " + change);
			}
		}
	}
}
