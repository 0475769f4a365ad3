/*
 * Empty subclass of FileProvider that adds no behaviour to the library class.
 */
package at.garlavia.tshop;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
