/*
 * Small file-system helpers built around a cache directory derived from MainActivity's external
 * files directory.
 */
package com.pellalix.nativeaccess;

import com.pellalix.MainActivity;

import java.io.File;

class FileUtil
{
	static String externalCacheDir()
	{
		// Appends /files/cache/ to the parent of the external files directory; the trailing slash
		// lets callers append file names directly.
		return MainActivity.Get().getExternalFilesDir(null).getParent() + "/files/cache/";
	}

	/**
	 * Empties the directory but keeps it, because the private overload deletes only
	 * subdirectories, not the top path.
	 */
	static boolean delDirectory(String path)
	{
		return delDirectory(path, false);
	}

	/**
	 * Returns false, leaving the rest in place, at the first entry that fails to delete. A path
	 * that is not an existing directory also returns false.
	 */
	private static boolean delDirectory(String path, boolean deletePath)
	{
		try
		{
			File file = new File(path);
			if (file.exists() && file.isDirectory())
			{
				for (File subFile : file.listFiles())
				{
					if (subFile.isFile())
					{
						if (!subFile.delete())
						{
							return false;
						}
					}
					else
					{
						if (!delDirectory(subFile.getAbsolutePath(), true))
							return false;
					}

				}

				if (deletePath && !file.delete())
					return false;

				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isDirectoryExist(String path)
	{
		File file = new File(path);
		if(!file.exists() || !file.isDirectory())
		{
			return false;
		}	
		return true;
	}
	
	public static void addDirectory(String path){
	
		File file = new File(path);
		if(!file.exists())
		{
			// mkdir creates only the last level, so the parent must already exist.
			file.mkdir();
		}
	}

	public static boolean isFileExist(String path)
	{
		File file = new File(path);
		return file.exists();
	}

	public static void delFile(String path)
	{
		File f = new File(path);
		if(!f.exists())
			return;

		f.delete();
	}
}
