import com.ggasoftware.indigo.Indigo;
import com.ggasoftware.indigo.IndigoObject;

import org.bitbucket.taltato.indigoutils.ChargeNeutralizer;
import org.bitbucket.taltato.indigoutils.FragmentRemovalResult;
import org.bitbucket.taltato.indigoutils.SaltRemover;

/**
 * Example: strips salts from each SMILES argument with the default patterns, neutralizes what is
 * left and prints the cleaned canonical SMILES with the removed fragments.
 */
public class CleanMolecules {

    public static void main(String[] args) {
        Indigo indigo = new Indigo();
        SaltRemover saltRemover = new SaltRemover(indigo);
        ChargeNeutralizer neutralizer = new ChargeNeutralizer();

        for (String smiles : args) {
            IndigoObject mol = indigo.loadMolecule(smiles);
            FragmentRemovalResult result = saltRemover.stripMol(mol, true);
            IndigoObject clean = neutralizer.neutralizeCharges(result.getMol());
            System.out.println(smiles + " -> " + clean.canonicalSmiles()
                    + " removed " + result.getRemovedFragments());
        }
    }
}
