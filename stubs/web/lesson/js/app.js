window.lesson = 28;
