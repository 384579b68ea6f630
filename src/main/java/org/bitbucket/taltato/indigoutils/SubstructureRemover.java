/*
 * Removes parts of a molecule in two ways, both working on copies. removeSubstructure deletes
 * every atom mapped by any match of a query. removeFragment keeps or drops whole connected
 * components: it drops those the query matches at equal atom count and records each dropped
 * component's SMILES with a count. The Indigo instance passed to the constructor creates the
 * matchers and the empty molecule the kept components are merged into.
 */
package org.bitbucket.taltato.indigoutils;

import com.ggasoftware.indigo.Indigo;
import com.ggasoftware.indigo.IndigoObject;

import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SubstructureRemover {

    private static final XLogger logger = XLoggerFactory.getXLogger("SubstructureRemover");
    
    private Indigo indigo;

    public SubstructureRemover(Indigo indigo) {
        this.indigo = indigo;
    }
    
    public IndigoObject removeSubstructure(IndigoObject mol, IndigoObject queryMol) {
        return removeSubstructure(mol, queryMol, null);
    }
    
    public IndigoObject removeSubstructure(IndigoObject mol, IndigoObject queryMol, String options) {
        logger.entry(mol, queryMol, options);
        
        // The matcher is built on the clone, so the indices it reports refer to the clone that
        // atoms are removed from below.
        IndigoObject clone = mol.clone();

        IndigoObject matcher = indigo.substructureMatcher(clone, options);
        IndigoObject matches = matcher.iterateMatches(queryMol);

        if (matches != null) {
            // A set merges atoms shared by overlapping matches, so each index is removed once.
            HashSet<Integer> atomIndices = new HashSet<>();
            
            for (IndigoObject match : matches) {
                // collect the target atom indices mapped to each query atom
                for (IndigoObject atom : queryMol.iterateAtoms()) {
                    IndigoObject mappedAtom = match.mapAtom(atom);
                    
                    if (mappedAtom != null) {
                        atomIndices.add(mappedAtom.index());
                    }
                }
            }
            // All indices are removed in one call after every match has been read, so the molecule
            // is not changed while matches are still being iterated.
            clone.removeAtoms(atomIndices);
            
            logger.debug("Removed substructure from {}.", mol.canonicalSmiles());
        }

        logger.exit(clone);
        
        return clone;
    }

    public IndigoObject removeFragmentSimple(IndigoObject mol, IndigoObject fragment) {
        return removeFragment(mol, fragment, null).getMol();
    }
    
    public FragmentRemovalResult removeFragment(IndigoObject mol, IndigoObject fragment) {
        return removeFragment(mol, fragment, null);
    }

    public FragmentRemovalResult removeFragment(IndigoObject mol, IndigoObject fragment, String options) {
        logger.entry(mol, fragment, options);

        HashMap<String, Integer> removedFragments = new HashMap<>();
        // Indigo 1.1.12's createMolecule leaves component data unset, so a result of unbonded atoms
        // only (e.g. [Na+]) at times counts no components; an empty loaded molecule does not.
        IndigoObject result = indigo.loadMolecule("");

        boolean modified = false;
        
        for (IndigoObject component : mol.iterateComponents()) {
            IndigoObject componentClone = component.clone();
                
                // With equal atom counts, a match means the query covers the whole component, so
                // only components that are the fragment itself are removed. For example, [Cl,Br,I]
                // removes a lone chloride component but not the chlorine of chlorobenzene.
                if (componentClone.countAtoms() == fragment.countAtoms()) {
                    IndigoObject matcher = indigo.substructureMatcher(componentClone, options);
                    IndigoObject match = matcher.match(fragment);
                    
                    // A component of the right size that does not match is kept by merging it into
                    // the result.
                    if (match == null) {
                        result.merge(componentClone);
                    } else {
                        // found fragment in molecule and removing it is fine
                        modified = true;
                        
                        String componentsSmiles = componentClone.smiles();
                        Integer count = removedFragments.get(componentsSmiles);
                        // Repeated removals of the same SMILES add up; for example, two identical
                        // chloride components give a count of 2.
                        count = count == null ? 0 : count;
                        removedFragments.put(componentClone.smiles(), count + 1);
                        
                        logger.debug("Fragment removed from {}.", mol.canonicalSmiles());
                    }
                } else {
                    result.merge(componentClone);
                }

        }
 
        FragmentRemovalResult removalResult;
        // If nothing was removed, the input itself is returned, so callers can detect no change by
        // atom count. Otherwise the rebuilt molecule of kept components is returned.
        if(modified) {
            removalResult = new FragmentRemovalResult(result, removedFragments);
        } else {
            removalResult = new FragmentRemovalResult(mol, removedFragments);
        }
        logger.exit(removalResult);
        return removalResult;
    }
    
}
