package de.selnenia.ewms.core.fx.editors.formula.pair;

import org.eclipse.jface.text.IRegion;

/**
 * A kind of bracket pair of EOSEx, given by the lexer token types of its opening and closing
 * bracket.
 */
public class PairType {

	private final int openTokenType;
	private final int closeTokenType;

	public PairType(int openTokenType, int closeTokenType) {
		this.openTokenType = openTokenType;
		this.closeTokenType = closeTokenType;
	}

	public int getOpenTokenType() {
		return openTokenType;
	}

	public int getCloseTokenType() {
		return closeTokenType;
	}

	/**
	 * One bracket in the text and the bracket it pairs with.
	 */
	public static class Pair {
		private final IRegion region;
		/**
		 * Not final, because the two sides point at each other and are made one after the other.
		 */
		private Pair opposite;

		Pair(IRegion region) {
			this.region = region;
		}

		/**
		 * Creates the pair of the two bracket regions; each side is the other's opposite.
		 */
		static Pair of(IRegion region, IRegion oppositeRegion) {
			Pair pair = new Pair(region);
			pair.opposite = new Pair(oppositeRegion);
			// Closes the cycle: pair.getOpposite().getOpposite() is pair.
			pair.opposite.opposite = pair;
			return pair;
		}

		public IRegion getRegion() {
			return region;
		}

		public Pair getOpposite() {
			return opposite;
		}
	}
}
