# The game is over: back to the title.
say 旁白|冒险者们倒下了……他们的旅程就此结束。
title
