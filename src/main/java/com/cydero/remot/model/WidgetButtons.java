/*
 * Holds up to sixteen remote functions in a 4x4 grid indexed [y][x] and converts it to and from a
 * RemoteObj, writing each function's grid coordinates on the way out and reading them on the way
 * back.
 */
package com.cydero.remot.model;

import java.util.Random;

public class WidgetButtons {
    
    RemoteFunction [][] functions = {{null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null}};

    
    public RemoteFunction[][] getFunctions() {
        return functions;
    }

    
    public void setFunctions(RemoteFunction[][] functions) {
        this.functions = functions;
    }
    
    public RemoteObj toRemote() {
        RemoteObj rmt = new RemoteObj();
        Random rand = new Random();
        
        rmt.setId(""+rand.nextInt());
        // Starting at 1 makes the smallest result 2x2: a single function at (0,0) gives width and
        // height 2, and one at x=3, y=0 gives 4x2.
        int maxX =1;
        int maxY =1;
        
        for (int y=0;y<4;y++)
            for (int x=0;x<4;x++) {
                RemoteFunction fct = functions[y][x];
                if (fct!=null) {
                    
                       if (x>maxX) maxX = x;
                       if (y>maxY) maxY = y;
                    fct.setX(x);
                    fct.setY(y);
                    rmt.getAll_codes().add(fct);
                }
            }
        
        rmt.setWidgetHeight(maxY+1);
        rmt.setWidgetWidth(maxX+1);
        rmt.setName("Old Widget - "+rmt.getWidgetWidth()+"x"+rmt.getWidgetHeight());
        
        return rmt;
    }
    
    public void fromRemote(RemoteObj remote) {
        if (remote!=null) {
            for (RemoteFunction fct : remote.getAll_codes()) {
                // Functions at x or y of 4 or more are skipped; cells that no function names keep
                // whatever they held before.
                if (fct.getX()<4 && fct.getY()<4) {
                    functions[fct.getY()][fct.getX()] = fct;
                }
            }
        }
    }

}
