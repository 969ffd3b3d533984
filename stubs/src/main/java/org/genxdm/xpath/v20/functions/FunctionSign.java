// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.functions;

import java.util.List;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.Emulation;
import org.genxdm.typed.types.TypesBridge;
import org.genxdm.xpath.v20.expressions.SequenceInfo;
import org.genxdm.xpath.v20.expressions.StaticContext;
import org.genxdm.xs.ComponentProvider;
import org.genxdm.xs.types.SequenceType;

/**
 * Signature of a function: arity, argument and return types.
 */
public interface FunctionSign {
    int getMinArity(Emulation emulation);
    int getMaxArity(Emulation emulation);
    SequenceType argType(int index, int arity, Emulation emulation, TypesBridge metaBridge, ComponentProvider cp);
    <N, A> SequenceInfo returnType(List<SequenceInfo> argInfos, int arity, SequenceType expectedType, StaticContext staticContext, TypedContext<N, A> typedContext);
}
