/**
 * Holds a file's directory path, name and size; toString caches the size, padded to ten columns,
 * followed by the name.
 */
public class FileDescriptor {
	final String path;
	final String  name;
	final int size;
	
	String listString=null;
	
	FileDescriptor(String namePath,String name,int size) {
		this.path=namePath;
		this.name=name;
		this.size=size;
	}
	
	public String toString() {
		if (listString == null) {
			StringBuffer result = new StringBuffer();
			result.append(size);
			while (result.length() < 10) {
				result.append(' ');
			}
			result.append(name);
			listString = result.toString();
		}
		return listString;
	}
}
