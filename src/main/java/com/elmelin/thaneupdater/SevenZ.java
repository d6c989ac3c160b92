/*
 * Extracts every entry of a 7z archive under a destination folder, creating folders as needed and
 * overwriting files that already exist.
 */
package com.elmelin.thaneupdater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class SevenZ
{
    public static void decompress(String archivePath, File destination) throws IOException
    {
        Path destinationPath = destination.toPath().toAbsolutePath().normalize();

        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(archivePath).get())
        {
            SevenZArchiveEntry entry;

            while ((entry = sevenZFile.getNextEntry()) != null)
            {
                // resolveIn throws IOException for an entry whose name would land outside
                // destinationPath, which ends the extraction.
                Path target = entry.resolveIn(destinationPath);

                if (entry.isDirectory())
                {
                    Files.createDirectories(target);
                }
                else
                {
                    // Parent folders are made even when the archive has no directory entry for
                    // them, or lists it later.
                    Files.createDirectories(target.getParent());
                    Files.copy(sevenZFile.getInputStream(entry), target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
