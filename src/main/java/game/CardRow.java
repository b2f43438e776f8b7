package game;

import java.util.Arrays;
import java.util.Random;

/**
 * One player's hand as 26 slots holding card numbers, where -1 marks an empty slot.
 */
public class CardRow {
    public String playerName;
    public int playerId;
    public int []slots=new int[26]; 	//cartas en la mano
    public int lastPicked=-1;

    public CardRow(String name, int id, String serializedCards) {
        playerName=name;
        playerId=id;
        load(serializedCards);
    }

    /**
     * Expects at least 26 comma-separated integers. Fewer throws; any extra values are ignored.
     */
    public void load(String sCards)
    {
        String []scards=sCards.split(",");

        for(int i=0;i<26;i++)
            slots[i]=Integer.parseInt(scards[i]);
    }
    public String serialize()
    {
        // Arrays.toString gives "[1, -1, 3]". Removing the spaces and brackets gives "1,-1,3", the
        // form load reads back.
        String out=Arrays.toString(slots).replace(" ", "");
        return out.substring(1, out.length()-1);
    }
    public void shuffle()
    {
        Random random=new Random();
        // Each slot is swapped with a random one across the full range, empty slots included.
        for(int i=0;i<26;i++)
        {
            int aux=slots[i];
            int other=random.nextInt(26);
            slots[i]=slots[other];
            slots[other]=aux;
        }
    }
    public void remove(int cardNumber)			//remueve una carta de la lista
    {
        // Only the first matching slot is cleared.
        for(int i=0;i<26;i++)
            if(slots[i]==cardNumber)
            {
                slots[i]=-1;
                break;
            }
    }
    public void compact()						//agrupa al inicio las cartas para asegurar su acceso mediante index
    {
        int j=0;
        for(int i=0;i<26;i++)
        {
            if(slots[i]!=-1)
            {
                slots[j]=slots[i];
                j++;
            }
        }
        for(int i=j;i<26;i++)
            slots[i]=-1;
    }
    public int count()										//cuenta las cartas existentes (valor diferente de -1)
    {
        int j=0;
        for(int i=0;i<26;i++)
            if(slots[i]!=-1) j++;
        return j;
    }
    /**
     * Counts only non-empty slots, so index 0 is the first card even when slot 0 is -1.
     */
    public int valueAt(int index)
    {
        int j=0;
        for(int k=0;k<26;k++)
        {
            if(slots[k]!=-1)
            {
                if(j==index)
                    return slots[k];
                j++;
            }
        }
        return j;
    }
    public void insertAt(int index, int card) 	//inserta una carta en un lugar especifico (el lugar se supone con cartas en las anteriores posiciones)
    {
        compact();
        int i;
        // Shifts from the end toward index, so whatever sits in slot 25 of a full row is dropped.
        for(i=25;i>index;i--)
            slots[i]=slots[i-1];
        slots[i]=card;
    }
}
