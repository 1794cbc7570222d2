package de.selnenia.ewms.server.datasource.opcda.openscada;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.EnumSet;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.dcom.da.OPCBROWSEDIRECTION;
import org.openscada.opc.dcom.da.OPCBROWSETYPE;
import org.openscada.opc.dcom.da.impl.OPCBrowseServerAddressSpace;
import org.openscada.opc.lib.da.browser.Access;
import org.openscada.opc.lib.da.browser.BaseBrowser;

/**
 * A browser instance.
 */
public class SimpleBrowser extends BaseBrowser {
	/**
	 * The defaults mean no name filter, no access restriction and any variant type, so the
	 * one-argument constructor browses everything.
	 */
	private String _filterCriteria = "";
	private EnumSet<Access> _accessMask = EnumSet.noneOf(Access.class);
	private int _variantType = JIVariant.VT_EMPTY;

	public SimpleBrowser(final OPCBrowseServerAddressSpace browser) {
		super(browser);
	}

	public SimpleBrowser(final OPCBrowseServerAddressSpace browser,
			String filterCriteria, EnumSet<Access> accessMask, int variantType) {
		super(browser);

		_filterCriteria = filterCriteria;
		_accessMask = accessMask;
		_variantType = variantType;
	}

	/**
	 * Browse the current branch for the given browse type
	 * 
	 * @param type
	 *            What type of entries to browse
	 * @return The collection of elements.
	 * @throws IllegalArgumentException
	 * @throws UnknownHostException
	 * @throws JIException
	 */
	public Collection<String> browse(final OPCBROWSETYPE type)
			throws IllegalArgumentException, UnknownHostException, JIException {
		// Lists the entries at the current position only; callers must position the browser first
		// with moveToRoot and moveTo.
		return super.browse(type, _filterCriteria, _accessMask, _variantType);
	}

	/**
	 * Move to the root branch
	 * 
	 * 
	 * @throws JIException
	 */
	public void moveToRoot() throws JIException {
		// A null target with OPC_BROWSE_TO moves to the root of the address space.
		_browser.changePosition(null, OPCBROWSEDIRECTION.OPC_BROWSE_TO);
	}

	/**
	 * Move one brnach down
	 * 
	 * @param branchName
	 * @throws JIException
	 */
	public void moveTo(String branchName) throws JIException {
		// Moves relative to the current position, so each call descends one level.
		_browser.changePosition(branchName, OPCBROWSEDIRECTION.OPC_BROWSE_DOWN);
	}

	/**
	 * Get the item id of the element (can be a branch)
	 * 
	 * @param item
	 * @return
	 * @throws JIException
	 */
	public String getItemId(String item) throws JIException {
		// Returns the fully qualified id the server uses for addItem, which can differ from the
		// browse name.
		return _browser.getItemID(item);
	}	
}
