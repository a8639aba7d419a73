/*
 * Builds the short game texts, combining a randomly chosen phrase with a coloured suffix made by
 * the static methods. Each call creates a new Random and picks an index within the bounds of the
 * array being used. result draws a single index and uses it in both the start and end arrays, so
 * those array pairs must stay the same length and in matching order.
 */
package com.selvoro.g1enem.app;

import java.util.Random;

/**
 * These texts contain HTML tags such as <br> and <font>. The colorHex argument is a hex colour
 * without "#", which is written into a font tag.
 */
public class Messages {
    static final String[] firstQuestionMessages = {
        "Foco!",
        "Atenção!",
        "Vamos começar!",
        "Boa sorte!",
    };

    static final String[] wrongAnswerMessages = {
        "Vamos lá!",
        "Corra atrás do atraso!",
        "Siga em frente!",
        "Ainda dá tempo.<br>Vire o jogo!",
    };

    static final String[] correctAnswerMessages = {
        "Boa!",
        "Mandou bem!",
        "Tá no caminho certo!",
        "Continue assim.",
    };

    static final String[] wonMessagesStart =  {
        "Muito bem!",
        "Boa!",
        "Isso!",
        "Show!",
    };
    static final String[] wonMessagesEnd = {
        "<br>Você mostrou que sabe!",
        "<br>Ganhou com estilo.",
        "<br>Veio para ganhar.",
        "<br>Fez bonito.",
    };
    static final String[] lostMessagesStart = {
        "Recupere-se!",
        "Corra atrás do atraso!",
        "Você precisa turbinar seus estudos!",
        "Corra atrás!",
    };
    /**
     * Two entries are empty, so those losing texts end with an empty font tag.
     */
    static final String[] lostMessagesEnd = {
        "<br>Não foi desta vez.",
        "",
        "",
        "<br>Vire esse jogo.",
    };

    static final String[] learnMessages = {
        "Vamos melhorar em %@?",
        "Atenção para %@.",
        "Turbine seus estudos em %@!",
        "Se liga nessa dica de %@.",
    };

    static final String[] videoMessages = {
        "%@ é traiçoeira, né?",
        "Se liga nessa dica.",
        "Reforce seus estudos.",
        "Veja só esse video.",
    };

    static final String[] badgeMessages = {
        "Mais uma para sua coleção.",
        "Bela conquista!",
        "É isso aí! Fez por merecer.",
        "Ganhou, levou.",
    };

    /**
     * For example, it returns a phrase such as "Foco!" followed by a line break and "1ª Pergunta"
     * in the given colour.
     */
    public static String firstQuestion(String colorHex){
        Random random = new Random();
        return firstQuestionMessages[random.nextInt(firstQuestionMessages.length)] +
                "<br><font color=\"#" + colorHex + "\">" + "1ª Pergunta" + "</font>";
    }

    /**
     * questionNumber is inserted as given; for example, 3 with correct true gives a correct-answer
     * phrase, a line break and a coloured "3ª Pergunta".
     */
    public static String betweenQuestions(String colorHex, int questionNumber, boolean correct) {
        Random random = new Random();
        return (correct ? correctAnswerMessages[random.nextInt(correctAnswerMessages.length)] :
                    wrongAnswerMessages[random.nextInt(wrongAnswerMessages.length)]) +
                "<br><font color=\"#" + colorHex + "\">" + questionNumber + "ª Pergunta" +
                "</font>";
    }

    /**
     * A single random index chooses both halves, so a starting phrase is always paired with its
     * matching ending. For example, won with i = 1 gives "Boa!" followed by the coloured
     * "<br>Ganhou com estilo.".
     */
    public static String result(String colorHex, boolean won) {
        Random random = new Random();
        String message, message2;
        if (won) {
            int i = random.nextInt(wonMessagesStart.length);
            message = wonMessagesStart[i];
            message2 = wonMessagesEnd[i];
        } else {
            int i = random.nextInt(lostMessagesStart.length);
            message = lostMessagesStart[i];
            message2 = lostMessagesEnd[i];
        }
        // Only the second half is coloured; the line break it contains sits inside the font tag.
        return message + "<font color=\"#" + colorHex + "\">" + message2 + "</font>";
    }
}
