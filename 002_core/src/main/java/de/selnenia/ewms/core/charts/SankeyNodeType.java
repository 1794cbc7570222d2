package de.selnenia.ewms.core.charts;

/**
 * Die möglichen Typen eines Sankey-Knoten
 */
public enum SankeyNodeType {
	/**
	 * Rekursion über alle zukünftigen Objekte mit gleicher Strukturklasse
	 */
	Recursive,
	/**
	 * Zugehörige Kinder mit der Strukturklasse des übergeordneten Sankey Objekts
	 */
	DirectChild,
	/**
	 * Zugehöriges Objekt mit der Variable
	 */
	ObjectVariable
}
