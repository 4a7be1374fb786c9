/*
 * Wraps either a plain java.io.File or a storage-framework DocumentFile behind one API, so callers
 * can open streams, list, find, create, rename and delete without caring which backend holds the
 * file. At most one of the two handles is set, and each method checks legacyFile first, then
 * documentFile, and otherwise returns null, false or 0. For documents, child and parent lookups
 * are done on uri strings: the code appends or cuts at the encoded "%2F" and "%3A" separators,
 * then wraps the result in a new UniFile through the string constructor. mkdirs climbs through
 * getParentPathOrUri until a level exists, then creates the missing levels downward with
 * createNewFile(String).
 */
package com.callelin.vbfile;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

public class UniFile
{
	/**
	 * At most one of legacyFile and documentFile is non-null; if both are null, every method takes
	 * its error branch.
	 */
	private File legacyFile;
	private DocumentFile documentFile;
	private Context ct;
	/**
	 * Set once in the constructors and returned as is by getName; renameTo does not change it.
	 */
	private String fileName;
	private String fileNameLowerCase;
	
	/**
	 * Passed on to every UniFile that is built from this one as a child, so children are opened
	 * the same way.
	 */
	private boolean tree;
	
	
	// if uri is path, get UniFile (can be legacy file or document file)
	// if uri is safUri, get UniFile go be tree
	public UniFile(Context ct, String uri, boolean tree)
	{
		this.ct = ct;
		this.tree = true;
		
		if (uri == null)
			return;
		
		if (uri.length() == 0)
			return;
		
		// A string starting with /sdcard, /mnt or /storage is taken as a filesystem path; anything
		// else is parsed as a content uri.
		if (uri.startsWith("/sdcard"))
			legacyFile = new File(uri);
		else if (uri.startsWith("/mnt"))
			legacyFile = new File(uri);
		else if (uri.startsWith("/storage"))
			legacyFile = new File(uri);
		else
		{
			Uri nativeUri = Uri.parse(uri);
			// A tree uri gives a DocumentFile that can list and create children; a single uri
			// addresses one document only.
			if (tree)
				documentFile = DocumentFile.fromTreeUri(ct, nativeUri);
			else
				documentFile = DocumentFile.fromSingleUri(ct, nativeUri);
		}
		
		if (legacyFile != null)
		{
			fileName = legacyFile.getName();
			if (fileName != null)
				fileNameLowerCase = fileName.toLowerCase();
		}
		else if (documentFile != null)
		{
			fileName = documentFile.getName();
			// A document that does not exist yet has no name. It is the uri's last level, cut at
			// the last "/" or ":" as getParentPathOrUri cuts.
			String last = documentFile.getUri().getLastPathSegment();
			if (fileName == null && last != null)
				fileName = last.substring(Math.max(last.lastIndexOf('/'), last.lastIndexOf(':')) + 1);
			if (fileName != null)
				fileNameLowerCase = fileName.toLowerCase();
		}
	}
	
	// create wrapper for legacy file
	public UniFile(Context ct, File legacyFile)
	{
		this.ct = ct;
		this.legacyFile = legacyFile;
		
		// The File must not be null; File.getName never returns null, so the lower-case copy needs
		// no check.
		fileName = this.legacyFile.getName();
		fileNameLowerCase = fileName.toLowerCase();
	}
	
	// create wrapper for document file (of known type like tree and single)
	public UniFile(Context ct, DocumentFile documentFile, boolean tree)
	{
		this.ct = ct;
		this.tree = true;
		this.documentFile = documentFile;
		
		fileName = this.documentFile.getName();
		fileNameLowerCase = fileName.toLowerCase();
	}
	
	
	// return full path to file that can be read by File or Uri
	public String getAbsolutePathOrUri()
	{
		String path = null;
		
		if (legacyFile != null)
			path = legacyFile.getAbsolutePath();
		else if (documentFile != null)
			path = documentFile.getUri().toString();
		else
			return null;
		
		// The trailing "/" for directories is what findFile strips before it appends a child.
		if (isDirectory())
			path += "/";
		
		return path;
	}
	
	
	public FileInputStream getInputStream() throws IOException
	{
		if (legacyFile != null)
			return new FileInputStream(legacyFile);
		else if (documentFile != null)
		{
			InputStream is = ct.getContentResolver().openInputStream(documentFile.getUri());
			return (FileInputStream)is;
		}
		else
			return null;
	}
	
	public FileOutputStream getOutputStream() throws IOException
	{
		if (legacyFile != null)
		{
			FileOutputStream fdos = new FileOutputStream(legacyFile);
			fdos.getChannel().truncate(0l); // clear file
			return fdos;
		}
		else if (documentFile != null)
		{
			FileOutputStream fdos = (FileOutputStream) ct.getContentResolver().openOutputStream(documentFile.getUri());
			// openOutputStream uses mode "w"; truncating the channel to zero leaves no old bytes
			// past what is written.
			fdos.getChannel().truncate(0l); // clear file
			return fdos;
		}
		else
			return null;
	}
	
	public FileOutputStream getOutputStreamAppend() throws IOException
	{
		if (legacyFile != null)
			return new FileOutputStream(legacyFile, true);
		else if (documentFile != null)
		{
			// Mode "wa" opens the document for writing after its existing content.
			return (FileOutputStream) ct.getContentResolver().openOutputStream(documentFile.getUri(), "wa");
		}
		else
			return null;
	}
	
	// find file by uri path in this directory
	public boolean containsFile(String uriPath)
	{
		// Does the full lookup, including building a wrapper, only to test for null.
		UniFile uniFile = findFile(uriPath);
		return (uniFile != null);
	}
	
	// find file by uri path in this directory
	public UniFile findFile(String uriPath)
	{
		// One leading and one trailing slash are dropped, so "/a/b/" becomes "a/b".
		if (uriPath == null)
			return null;
		if (uriPath.startsWith("/"))
			uriPath = uriPath.substring(1);
		if (uriPath.endsWith("/"))
			uriPath = uriPath.substring(0, uriPath.length()-1);
		
		if (legacyFile != null)
		{
			File newFile = new File(legacyFile, uriPath);
			if (newFile.exists())
				return new UniFile(getContext(), newFile);
			else
				return null;
		}
		else if (documentFile != null)
		{
			String thisUri = getAbsolutePathOrUri(); // ends with "/" for a directory
			// Example: directory ".../document/primary%3Atest/" with path "a/b" gives
			// ".../document/primary%3Atest%2Fa%2Fb"; the substring removes the "/" added by
			// getAbsolutePathOrUri.
			String slashedUriPath = uriPath.replaceAll("/", "%2F");
			String newUri = thisUri.substring(0, thisUri.length()-1) + "%2F" + slashedUriPath;
			
			UniFile uniFile = new UniFile(getContext(), newUri, tree);
			
			// Existence is asked of the provider for the built uri instead of listing the
			// directory's children.
			if (uniFile.exists())
				return uniFile;
			
			return null;
		}
		else
		{
			// error
			return null;
		}
	}
	
	// create file in this directory
	public UniFile createNewFile(String name_can_be_dir)
	{
		if (name_can_be_dir == null)
			return null;
		
		if (name_can_be_dir.startsWith("/"))
			name_can_be_dir = name_can_be_dir.substring(1);
		
		if (legacyFile != null)
		{
			if (name_can_be_dir.endsWith("/"))
			{
				String name_without_slash = name_can_be_dir.substring(0, name_can_be_dir.length() - 1);
				File nf = new File(legacyFile, name_without_slash);
				nf.mkdirs();
				return new UniFile(ct, nf);
			}
			else
			{
				File nf = new File(legacyFile, name_can_be_dir);
				// Only the parent directories are made here; the returned wrapper may point at a
				// file that does not exist yet.
				nf.getParentFile().mkdirs(); // create dir if not exists
				return new UniFile(ct, nf);
			}
		}
		else if (documentFile != null)
		{
			DocumentFile df = documentFile;
			String name = name_can_be_dir;
			
			// Each pass takes one segment. Example "a/b/": pass one finds or makes directory a,
			// pass two directory b, pass three sees an empty name and returns b. For "a/c.txt" the
			// last pass finds c.txt or creates it.
			while (true)
			{
				int slash = name.indexOf('/');
				if (slash == -1)
				{
					if (name.length() == 0)
						return new UniFile(ct, df, tree);
					
					// simple file
					DocumentFile find = df.findFile(name);
					if (find == null)
					{
						DocumentFile nf = df.createFile("*/*", name);
						return new UniFile(ct, nf, tree);
					}
					else
					{
						return new UniFile(ct, find, tree);
					}
				}
				else
				{
					String dirBeforeSlash = name.substring(0, slash);
					
					DocumentFile find = df.findFile(dirBeforeSlash);
					if (find == null)
					{
						DocumentFile nf = df.createDirectory(dirBeforeSlash);
						// A failed directory creation ends the whole call with null.
						if (nf == null)
							return null;
						df = nf;
					}
					else
					{
						// An existing entry that is not a directory blocks the rest of the path.
						if (find.isDirectory())
							df = find;
						else
							return null; // error
					}
					
					name = name.substring(slash+1);
				}
			}
		}
		else
		{
			// error
			return null;
		}
	}
	
	// will check if file exists before
	// if file already exists, do nothing and return false
	public boolean createNewFile() throws IOException // SAF support
	{
		// An existing file gives false before anything is created.
		if (exists())
			return false;
		
		if (legacyFile != null)
			return legacyFile.createNewFile();
		else if (documentFile != null)
		{
			// The document is created through its parent: the parent uri is wrapped as a tree, the
			// child is made by name, and on success this wrapper takes the new DocumentFile.
			String fileName = getName();
			String parentUri = getParentPathOrUri();
			UniFile parent = new UniFile(getContext(),parentUri,true);
			UniFile inserted = parent.createNewFile(fileName);
			if (inserted != null)
				if (inserted.documentFile != null)
				{
					documentFile = inserted.documentFile;
					return true;
				}
			return false;
		}
		else
		{
			// error
			return false;
		}
	}
	
	
	public boolean exists()
	{
		if (legacyFile != null)
			return legacyFile.exists();
		else if (documentFile != null)
			return documentFile.exists();
		else
			return false;
	}
	
	public boolean isLegacyFile()
	{
		return (legacyFile != null);
	}
	
	public boolean isDocumentFile()
	{
		return (documentFile != null);
	}
	
	public File getLegacyFile()
	{
		return (legacyFile);
	}
	
	public DocumentFile getDocumentFile()
	{
		return (documentFile);
	}
	
	public Context getContext()
	{
		return ct;
	}
	
	
	public boolean isFile()
	{
		if (legacyFile != null)
			return legacyFile.isFile();
		else if (documentFile != null)
			return documentFile.isFile();
		else
			return false;
	}
	
	public boolean isDirectory()
	{
		if (legacyFile != null)
			return legacyFile.isDirectory();
		else if (documentFile != null)
			return documentFile.isDirectory();
		else
			return false;
	}
	
	public long length()
	{
		if (legacyFile != null)
			return legacyFile.length();
		else if (documentFile != null)
			return documentFile.length();
		else
			return 0;
	}
	
	
	public String getParentPathOrUri()
	{
		if (legacyFile != null)
		{
			// The legacy parent is returned with a trailing "/".
			return legacyFile.getParent() + "/";
		}
		// file:///0
		// file:///0/MyDocuments
		// file:///0/MyDocuments/offsys/
		// file:///0/MyDocuments/offsys/test1
		// file:///0/MyDocuments/offsys/test1/
		// content://com.android.externalstorage.documents/document/primary%3Atest%2F
		// content://com.android.externalstorage.documents/document/primary%3Atest%2Ftest1
		// content://com.android.externalstorage.documents/document/primary%3A
		// content:%2F%2Fcom.android.externalstorage.documents%2Ftree%2Fprimary%3A%2Fdocument%2Fprimary%3Atest
		else if (documentFile != null)
		{
			String path = documentFile.getUri().toString();
			
			// The cut is at the later of the last "%2F" and the last "%3A". Example:
			// "...primary%3Atest%2Ftest1" gives "...primary%3Atest", while "...primary%3Atest"
			// gives "...primary%3A".
			int primaryCut = path.lastIndexOf("%3A");
			int slashCut = path.lastIndexOf("%2F");
			if (primaryCut == -1 && slashCut == -1)
				return null;
			
			if (slashCut > primaryCut)
			{
				// The "%2F" itself is dropped.
				return path.substring(0, slashCut);
			}
			else
			{
				// The "%3A" is kept, since +3 is its length.
				return path.substring(0, primaryCut+3);
			}
		}
		else
		{
			// error
			return null;
		}
	}
	
	public String getName()
	{
		return fileName;
	}
	
	public String getFileNameLowerCase()
	{
		return fileNameLowerCase;
	}
	
	public String[] list()
	{
		if (legacyFile != null)
		{
			return legacyFile.list();
		}
		else if (documentFile != null)
		{
			DocumentFile[] a = documentFile.listFiles();
			
			String[] sa = new String[a.length];
			
			for (int i = 0; i < sa.length; i++)
				sa[i] = a[i].getName();
			
			return sa;
		}
		else
		{
			// error
			return null;
		}
	}
	
	public UniFile[] listFiles()
	{
		if (legacyFile != null)
		{
			File[] a = legacyFile.listFiles();
			
			// File.listFiles gives null when this is not a directory or the listing fails.
			if (a == null) // error
				return null;
			
			UniFile[] ufa = new UniFile[a.length];
			
			for (int i = 0; i < a.length; i++)
				ufa[i] = new UniFile(ct, a[i]);
			
			return ufa;
		}
		else if (documentFile != null)
		{
			DocumentFile[] a = documentFile.listFiles();
			
			UniFile[] ufa = new UniFile[a.length];
			
			for (int i = 0; i < a.length; i++)
				ufa[i] = new UniFile(ct, a[i], tree);
			
			return ufa;
		}
		else
		{
			// error
			return null;
		}
	}
	
	/**
	 * A null filter keeps every entry; the result is always a new array.
	 */
	public UniFile[] listFiles(UniFileFilter ff)
	{
		UniFile[] a = listFiles();
		
		if (a == null)
			return null;
		
		ArrayList<UniFile> odf = new ArrayList<UniFile>();
		
		for (UniFile elem : a)
			if (ff != null)
			{
				if (ff.accept(elem))
					odf.add(elem);
			}
			else
				odf.add(elem);
		
		return odf.toArray(new UniFile[odf.size()]);
	}
	
	public void delete()
	{
		if (legacyFile != null)
			legacyFile.delete();
		else if (documentFile != null)
			documentFile.delete();
	}
	
	public Uri getUri()
	{
		if (legacyFile != null)
			return Uri.fromFile(legacyFile);
		else if (documentFile != null)
			return documentFile.getUri();
		else
			return null;
	}
	
	// returns true on success (rename file)
	public boolean renameTo(String newName)
	{
		if (newName == null)
			return false;
		
		if (legacyFile != null)
		{
			// The new name stays in the same parent directory; legacyFile still holds the old path
			// afterwards.
			File newFile = new File(legacyFile.getParent(), newName);
			return legacyFile.renameTo(newFile);
		}
		else if (documentFile != null)
		{
			return documentFile.renameTo(newName);
		}
		else
		{
			// error
			return false;
		}
	}
	
	
	public long lastModified()
	{
		if (legacyFile != null)
		{
			return legacyFile.lastModified();
		}
		
		else if (documentFile != null)
		{
			return documentFile.lastModified();
		}
		
		else
		{
			// error
			return 0;
		}
	}
	
	
	// string intended for display in file manager
	public String getReadablePath()
	{
		if (legacyFile != null)
		{
			return legacyFile.getAbsolutePath();
		}
		else if (documentFile != null)
		{
			// content://com.android.externalstorage.documents/tree/primary%3Atest1%2Ftest2/document/primary%3Atest1%2Ftest2%2Ftest3
			// should return "/test1/test2/test3"
			
			String uriStr = documentFile.getUri().toString();
			String path;
			{
				// Example: for the uri in the comment above, the text after "/document/" (10
				// chars) is "primary%3Atest1%2Ftest2%2Ftest3", which becomes
				// "primary/test1/test2/test3". Only %3A, %2F and %20 are decoded.
				int lastCut = uriStr.indexOf("/document/");
				if (lastCut == -1)
					path = uriStr;
				else
					path = uriStr.substring(lastCut + 10);
				path = path.replace("%3A", "/");
				path = path.replace("%2F", "/");
				path = path.replace("%20", " ");
			}
			return path;
		}
		else
		{
			// error
			return null;
		}
	}
	
	
	public boolean mkdirs()
	{
		if (legacyFile != null)
		{
			return legacyFile.mkdirs();
		}
		
		else if (documentFile != null)
		{
			// Collects each missing level from this one upward, so the last entry is the one
			// closest to the existing ancestor.
			Vector<UniFile> hierarchy = new Vector<UniFile>();
			
			UniFile next = this;
			while (!next.exists())
			{
				hierarchy.add(next);
				
				String parent = next.getParentPathOrUri();
				// A null parent means the uri has no separator left, so no existing ancestor was
				// found.
				if (parent == null)
					return false;
				
				// Parents are wrapped as trees so createNewFile can add children to them.
				next = new UniFile(next.getContext(), parent, true);
			}
			
			// we now have next which is supposed to exist
			while (hierarchy.size() > 0)
			{
				UniFile toCreate = hierarchy.get(hierarchy.size()-1);
				// Example: for a%2Fb%2Fc with only a existing, hierarchy is [c, b]; b is created
				// inside a, then c inside b, each as "name/" so the document branch makes a
				// directory.
				next = next.createNewFile(toCreate.getName() + "/");
				
				if (next == null)
					return false;
				
				hierarchy.remove(hierarchy.size()-1);
			}
			
			return true;
		}
		
		else
		{
			// error
			return false;
		}
	}
	
	
	
}
