package graph.visualizer

class Edge<N : Node<N>>(
	val sourceNode : N, val targetNode : N, val sourcePort : Int = 0, val targetPort : Int = 0
) : Comparable<Edge<N>> {
	/**
	 * An edge is rejected unless its ports fall below the node's port counts.
	 */
	init {
		require(sourcePort < sourceNode.numOutPorts) { "Invalid source port" +
			" ($sourcePort !< ${sourceNode.numOutPorts})" }
		require(targetPort < targetNode.numInPorts) { "Invalid target port" +
			" ($targetPort !< ${targetNode.numInPorts})" }
	}


	/**
	 * Orders by source node, then source port, then target node, then target port.
	 */
	override fun compareTo(other : Edge<N>) : Int = compareBy(
		Edge<N>::sourceNode, Edge<N>::sourcePort, Edge<N>::targetNode, Edge<N>::targetPort
	).compare(this, other)

	companion object {
		/**
		 * Creates an edge if both [source] and [target] are not null.
		 * Returns null, otherwise.
		 *
		 * @param source source node
		 * @param target target node
		 * @return new edge or null
		 */
		fun <N : Node<N>> createOrNull(source : N?, target : N?) : Edge<N>? {
			// Both ports default to 0, so the init checks still throw if either node has no ports
			// on that side.
			if (source != null && target != null) return Edge(source, target)
			return null
		}

		/**
		 * Creates an edge if both [source] and [target] are not null, otherwise - invoke [otherwise].
		 *
		 * @param source source node
		 * @param target target node
		 * @param otherwise function to invoke in case either one of [source] and [target] is null.
		 * @return new edge or result of [otherwise] invocation
		 * @see createOrNull
		 */
		fun <N : Node<N>> createOrElse(source : N?, target : N?, otherwise : () -> Edge<N>) = createOrNull(source, target) ?: otherwise.invoke()

		/**
		 * Creates an edge if both [source] and [target] are not null. If [source] or [target] is null - fail.
		 *
		 * @param source source node
		 * @param target target node
		 * @return new edge
		 * @throws [IllegalArgumentException] if [source] or [target] is null.
		 * @see createOrElse
		 */
		fun <N : Node<N>> createOrFail(source : N?, target : N?) : Edge<N> = createOrElse(source, target) { throw IllegalArgumentException("Not expecting null: source=$source, target=$target") }
	}

	override fun toString() : String =
		"$sourceNode($sourcePort)->$targetNode($targetPort)"

	/**
	 * Any Edge<*> can match, because only the four fields are compared.
	 */
	override fun equals(other : Any?) : Boolean =
		this === other ||
			other is Edge<*> && sourceNode == other.sourceNode && targetNode == other.targetNode &&
				sourcePort == other.sourcePort && targetPort == other.targetPort

	/**
	 * Uses the same four fields as equals, so equal edges get equal hash codes.
	 */
	override fun hashCode() : Int {
		var result = sourceNode.hashCode()
		result = 31 * result + targetNode.hashCode()
		result = 31 * result + sourcePort.hashCode()
		result = 31 * result + targetPort.hashCode()
		return result
	}
}
