/*
 * Maps a path string to a Spring Resource. A "classpath:" prefix gives a class path resource, and
 * a "file:" prefix or no prefix gives a file system resource.
 */
package nl.syrira.core.resource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ResourceFactory  {
	
	public Resource create(String path) {
		if (path.startsWith("classpath:")) {
			// The prefix is cut off before the location is used; a null path throws.
			String location = path.substring("classpath:".length());
			return  new ClassPathResource(location);
		} else if (path.startsWith("file:")) {
			String location = path.substring("file:".length());
			return new FileSystemResource(location);
		} else
			return new FileSystemResource(path);
	}

}
