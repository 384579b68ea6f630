/*
 * Checks that neutralizing charges works on a copy and leaves the input's charges intact. It also
 * checks that the one-argument call leaves a lone atom without hydrogens, while passing false
 * keeps them.
 */
package org.bitbucket.taltato.indigoutils;

import static org.junit.Assert.assertEquals;

import com.ggasoftware.indigo.Indigo;
import com.ggasoftware.indigo.IndigoObject;

import org.junit.Test;

public class ChargeNeutralizerTest {

    private final Indigo indigo = new Indigo();

    private final ChargeNeutralizer neutralizer = new ChargeNeutralizer();

    @Test
    public void neutralizesEveryChargedAtomOfACopy() {
        IndigoObject mol = indigo.loadMolecule("C[N+](C)(C)CC(=O)[O-]");
        assertEquals("CN(C)(C)CC(O)=O", neutralizer.neutralizeCharges(mol).canonicalSmiles());
        // The input still carries both charges after the call.
        assertEquals("C[N+](C)(C)CC([O-])=O", mol.canonicalSmiles());
    }

    @Test
    public void stripsHydrogensOfSingleAtomOnlyWhenAsked() {
        IndigoObject chloride = indigo.loadMolecule("[Cl-]");
        assertEquals("[Cl]", neutralizer.neutralizeCharges(chloride).canonicalSmiles());
        assertEquals("Cl", neutralizer.neutralizeCharges(chloride, false).canonicalSmiles());
    }
}
